/*
 * Parses XML text with dom4j and maps elements to image beans through XmlUtil.fromXmlToBean,
 * logging failures instead of throwing them.
 */
package kd.imc.bds.common.utils;

import java.io.StringReader;
import java.util.Iterator;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SAXReaderUtil;
import kd.imc.bds.common.model.BaseImageInfo;
import kd.imc.bds.common.model.BaseImageList;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class Dom4jUtil {

	private static Log log = LogFactory.getLog(Dom4jUtil.class);

	/**
	 * @功能描述：获取bean模型
	 * @param xml
	 * @return
	 */
	public static BaseImageInfo getImageInfo(String xml) {
		Element root = null;
		BaseImageInfo imageInfo = null;
		// The reader gets a StringReader marked UTF-8; any parse or mapping error is logged and
		// null is returned.
		InputSource in = new InputSource(new StringReader(xml));
		in.setEncoding("UTF-8");
		try {
			SAXReader reader = SAXReaderUtil.getSAXReader();
			Document document = reader.read(in);
			root = document.getRootElement();
			imageInfo = (BaseImageInfo) XmlUtil.fromXmlToBean(root, BaseImageInfo.class);
		} catch (Exception e) {
			log.error(e);
		}
		return imageInfo;
	}
	
	/**
	 * 解析影像列表，每个Image节点转换为clzz类型
	 * @param xml
	 * @param clzz
	 * @return
	 */
	public static BaseImageList getImageList(String xml, Class clzz) {
		BaseImageList list = new BaseImageList();
		try {
			// 将字符串转为XML
			Document doc = SAXReaderUtil.parseText(xml);

			// 获取根节点
			Element rootElt = doc.getRootElement();

			rootElt.elementTextTrim("desc");
			// Only direct children of the root named Image are read, each mapped to clzz and cast
			// to BaseImageInfo, so clzz must be that type or a subtype.
			Iterator<Element> it = rootElt.elementIterator("Image");
			while (it.hasNext()) {
				Element elementGroupService = it.next();
				BaseImageInfo baseBean = (BaseImageInfo) XmlUtil.fromXmlToBean(elementGroupService, clzz);
				list.addImageList(baseBean);
			}
		} catch (Exception e) {
			// After a failure the list keeps the images added before the error, so a partial or
			// empty list comes back rather than null.
			log.error(e);
		}
		return list;
	}

}
