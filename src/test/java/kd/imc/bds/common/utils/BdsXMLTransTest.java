/*
 * Checks the exact XML strings BdsXMLTrans builds from a BaseImageList, and what it parses back
 * from them. Image elements quote their attribute values; Bill elements do not and have two spaces
 * after the tag name, so the expected strings must match character for character. An empty list
 * still gives the declaration and the ImageList wrapper, and a status document parses back to the
 * same image number and status.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.imc.bds.common.model.BaseBillInfo;
import kd.imc.bds.common.model.BaseImageInfo;
import kd.imc.bds.common.model.BaseImageList;
import kd.imc.bds.common.model.ImageReturnCode;

/** The XML that BdsXMLTrans builds for the image platforms and parses from their replies. */
public class BdsXMLTransTest {

    /**
     * Declaration and opening tag that every built document begins with, empty list included.
     */
    private static final String TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList>";

    @Test
    public void imageBillAndStatusXml() {
        IBdsXMLTrans trans = new BdsXMLTrans();
        BaseImageInfo image = new BaseImageInfo();
        image.setImageNo("IMG1");
        image.setBillNo("100");
        image.setBillNumber("BX-1");
        BaseImageList images = new BaseImageList();
        images.addImageList(image);
        assertEquals(TOP + "<Image imageNo=\"IMG1\" billNo=\"100\" billNumber=\"BX-1\" /></ImageList>", trans.bulidXml(images));

        BaseBillInfo bill = new BaseBillInfo();
        bill.setNumber("BX-1");
        bill.setCause("trip");
        bill.setAmount("12.50");
        bill.setImageMark("IMG1");
        BaseImageList bills = new BaseImageList();
        bills.addImageList(bill);
        assertEquals(TOP + "<Bill  BillNumber=BX-1 BillCause=trip BillAmount=12.50 BillImageMark=IMG1 /></ImageList>",
            trans.bulidBillXml(bills));

        assertEquals(TOP + "</ImageList>", trans.bulidXml(new BaseImageList()));
    }

    @Test
    public void parsesReplyAndStatusRoundTrip() {
        IBdsXMLTrans trans = new BdsXMLTrans();
        ImageReturnCode code = new ImageReturnCode();
        code.setImageNo("IMG9");
        code.setStatus("1");
        String xml = trans.bulidStatusXml(java.util.Collections.singletonList(code));
        // parseXml is given the element class to build entries with; the entries come back typed
        // as the base type and are cast back.
        BaseImageList parsed = trans.parseXml(xml, ImageReturnCode.class);
        assertEquals(1, parsed.getImageList().size());
        ImageReturnCode back = (ImageReturnCode) parsed.getImageList().get(0);
        assertEquals("IMG9", back.getImageNo());
        assertEquals("1", back.getStatus());
        // a reply that does not parse gives an empty list
        assertEquals(0, trans.parseXml("<ImageList><Image", ImageReturnCode.class).getImageList().size());
    }
}
