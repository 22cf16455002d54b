/**
 * Stand-in for the shared-service centre's image service (app "task" of cloud "ssc"), reached through
 * DispatchServiceHelper.invokeBizService("ssc", "task", "ImageService", ...). It keeps each image's state
 * in the store (entity ssc_image_state: image_no, state, scan_user, scan_time, message, update_time).
 * imageReady(xml): the image named in <Image imageNo=".."/> becomes ready (state "1"); answers the image
 * number (or an error text when the XML names none). updateImageState(xml): sets the state given in the
 * XML on a known image; answers <ImageList><Image imageNo=".." status="1|0"/></ImageList>, "0" for an
 * image it has never seen or a missing state.
 */
package standin.task;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImageService {

    public static final String ENTITY = "ssc_image_state";
    public static final String READY = "1";

    public String imageReady(String xml) {
        Map<String, String> image = firstImage(xml);
        String imageNo = image.get("imageNo");
        if (imageNo == null || imageNo.isEmpty()) {
            return "imageNo is empty";
        }
        DynamicObject row = find(imageNo);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("image_no", imageNo);
        }
        row.set("state", READY);
        row.set("scan_user", image.get("scanUserID"));
        row.set("scan_time", image.get("scanTime"));
        row.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return imageNo;
    }

    public String updateImageState(String xml) {
        Map<String, String> image = firstImage(xml);
        String imageNo = image.get("imageNo");
        String state = image.get("state");
        DynamicObject row = imageNo == null ? null : find(imageNo);
        String status = "0";
        if (row != null && state != null && !state.isEmpty()) {
            row.set("state", state);
            row.set("message", image.get("message"));
            row.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
            status = "1";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList><Image imageNo=\""
                + (imageNo == null ? "" : imageNo) + "\" status=\"" + status + "\" /></ImageList>";
    }

    /** The state kept for an image, or null. */
    public static String stateOf(String imageNo) {
        DynamicObject row = find(imageNo);
        return row == null ? null : row.getString("state");
    }

    private static DynamicObject find(String imageNo) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "*",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
        return rows.length == 0 ? null : rows[0];
    }

    private static Map<String, String> firstImage(String xml) {
        Map<String, String> map = new LinkedHashMap<>();
        if (xml == null || xml.trim().isEmpty()) {
            return map;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList images = root.getElementsByTagName("Image");
            if (images.getLength() > 0) {
                NamedNodeMap attrs = images.item(0).getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("image XML does not parse: " + e.getMessage(), e);
        }
        return map;
    }
}
