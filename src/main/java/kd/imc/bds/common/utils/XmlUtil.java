/*
 * Two XML readers built on dom4j. xml2Json walks the element tree into nested fastjson objects,
 * and fromXmlToBean fills a bean from one element's attributes by reflection. They are
 * independent: xml2Json ignores attributes, and fromXmlToBean ignores child elements and text, so
 * a caller that needs both must call both.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML 转换工具类
 */
public class XmlUtil {

    /**
     * XML 转 JSON，键取元素本地名（不带命名空间前缀）
     * <p>
     * The root is left out when it has child elements, so a SOAP reply gives
     * {"Body":{"XxxResponse":{...}}}. A leaf element maps to its trimmed text, siblings sharing a
     * name become a JSONArray, and a root without children gives {root: text}. Attributes are not
     * read. Blank or malformed XML throws DocumentException.
     */
    public static JSONObject xml2Json(String xml) throws DocumentException {
        if (StringUtils.isBlank(xml)) {
            throw new DocumentException("XML内容为空");
        }
        // createDefault refuses DOCTYPE declarations and external entities.
        SAXReader reader = SAXReader.createDefault();
        Document document = reader.read(new StringReader(xml.trim()));
        Element root = document.getRootElement();
        // An element with children loses its own text. Only leaves keep their text, and so does a
        // root that has no children.
        if (root.elements().isEmpty()) {
            JSONObject json = new JSONObject();
            json.put(root.getName(), root.getText().trim());
            return json;
        }
        return elementToJson(root);
    }

    private static JSONObject elementToJson(Element element) {
        JSONObject json = new JSONObject();
        List<Element> children = element.elements();
        for (Element child : children) {
            String name = child.getName();
            // getName gives the local name without a prefix, so soap:Body and Body land on the
            // same key.
            Object value = child.elements().isEmpty() ? child.getText().trim() : elementToJson(child);
            Object exists = json.get(name);
            // Example: three sibling elements a with texts 1, 2 and 3 give a = ["1","2","3"]. A
            // single a stays a plain value, so readers must accept both shapes. An empty leaf
            // stores "" and still counts as present.
            if (exists == null) {
                json.put(name, value);
            } else if (exists instanceof JSONArray) {
                ((JSONArray) exists).add(value);
            } else {
                JSONArray array = new JSONArray();
                array.add(exists);
                array.add(value);
                json.put(name, array);
            }
        }
        return json;
    }

    /**
     * 节点属性转为 bean：按属性名调用同名 String 属性的 setter
     * <p>
     * For example &lt;Image imageNo="1" status="2"/&gt; fills ImageReturnCode's imageNo and
     * status. Attributes without a matching String setter are skipped; the class needs a public
     * no-argument constructor.
     */
    public static Object fromXmlToBean(Element element, Class<?> clazz) throws ReflectiveOperationException, IntrospectionException {
        Object bean = clazz.getDeclaredConstructor().newInstance();
        Map<String, Method> setters = new HashMap<>();
        // getBeanInfo includes inherited properties, so setters declared in superclasses are
        // filled too.
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
            Method setter = descriptor.getWriteMethod();
            // Only one-argument String setters qualify, so an attribute aimed at an int or Long
            // property is skipped rather than converted.
            if (setter != null && setter.getParameterTypes().length == 1
                    && String.class.equals(setter.getParameterTypes()[0])) {
                setters.put(descriptor.getName(), setter);
            }
        }
        List<Attribute> attributes = element.attributes();
        for (Attribute attribute : attributes) {
            // Matching uses the exact property name. Introspector names setImageNo's property
            // imageNo, so an attribute named ImageNo would not match.
            Method setter = setters.get(attribute.getName());
            if (setter != null) {
                setter.invoke(bean, attribute.getValue());
            }
        }
        return bean;
    }
}
