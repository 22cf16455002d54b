/*
 * Base class for turning image lists into XML and back. Subclasses parse XML into a BaseImageList
 * and produce the inner element text. The final bulid* methods wrap that text between a fixed
 * UTF-8 XML declaration with an opening ImageList tag and the closing ImageList tag.
 */
package kd.imc.bds.common.utils;

import java.util.List;

import kd.imc.bds.common.model.BaseImageList;
import kd.imc.bds.common.model.ImageReturnCode;

public abstract class IBdsXMLTrans {

    public abstract BaseImageList parseXml(String xml, Class clazz);

    public abstract String buildContent(BaseImageList imageList);

    public abstract String buildBillContent(BaseImageList imageList);

    public final String bulidXml(BaseImageList imageList) {
        StringBuilder build = new StringBuilder();
        build.append(buildTop());
        build.append(buildContent(imageList));
        build.append(buildBottom());
        return build.toString();
    }

    public final String bulidBillXml(BaseImageList imageList) {
        StringBuilder build = new StringBuilder();
        build.append(buildTop());
        build.append(buildBillContent(imageList));
        build.append(buildBottom());
        return build.toString();
    }

    private String buildTop() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList>";
    }

    /**
     * Each code is appended through its string form. An empty list yields only the declaration and
     * an empty ImageList element.
     */
    public final String bulidStatusXml(List<ImageReturnCode> imageReturnCodes){
        StringBuilder build = new StringBuilder();
        build.append(buildTop());
        for (ImageReturnCode imageReturnCode : imageReturnCodes) {
            build.append(imageReturnCode);
        }
        build.append(buildBottom());
        return build.toString();
    }

    private String buildBottom() {
        return "</ImageList>";
    }

}
