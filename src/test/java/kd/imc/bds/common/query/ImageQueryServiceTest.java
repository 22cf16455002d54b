/*
 * Covers queryImageInfo and groupViewImageDTO. queryImageInfo finds a bill by id or by image
 * number and returns an errcode plus data holding the cover, attachment and invoice lists, along
 * with totalAmount and invoiceCount. groupViewImageDTO splits that result into named viewer
 * groups. The first test uses the default query path. The second turns query_image_new_open off,
 * where paper invoices are listed apart from electronic ones, then configures
 * view_image_group_config and passes a filter that runs before grouping. An unknown id or number
 * gives errcode "0214" and no groups.
 */
package kd.imc.bds.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.RimFixture;
import kd.imc.bds.common.model.ViewImageDTO;

/** 影像单据详情与影像调阅分组。 */
public class ImageQueryServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Group names in list order, so the assertions check the order of the groups as well as their
     * names.
     */
    private static List<String> groupNames(List<ViewImageDTO> groups) {
        return groups.stream().map(ViewImageDTO::getGroupName).collect(Collectors.toList());
    }

    @Test
    public void queryImageInfoOfAPushedBillAndItsViewerGroups() throws Exception {
        long billId = RimFixture.pushedBill("E40", "FM040", "S1");
        // A receive bill with the same image number links box BOX1, which shows up as
        // receiveBoxNum.
        RimFixture.save("bds_receive_bill", "image_no", "FM040", "receive_box_no", "BOX1");

        JSONObject info = ImageQueryService.queryImageInfo(null, billId);
        assertEquals("0000", info.getString("errcode"));
        JSONObject data = info.getJSONObject("data");
        assertEquals("FM040", data.getString("imageNo"));
        assertEquals("BOX1", data.getString("receiveBoxNum"));
        // 无需签收的单据：封面与附件取自收票
        JSONObject cover = data.getJSONArray("cover").getJSONObject(0);
        assertEquals("FM040.pdf", cover.getString("originalFileName"));
        assertEquals("/rim/cover/FM040.pdf", cover.getString("localUrl"));
        assertEquals("AT-E40", data.getJSONArray("attachment").getJSONObject(0).getString("serialNo"));
        JSONObject invoice = data.getJSONArray("electronicInvoice").getJSONObject(0);
        assertEquals("S1", invoice.getString("serialNo"));
        assertEquals("2", invoice.getString("type"));
        // compareTo ignores scale, so a total of 100.00 still equals 100.
        assertEquals(0, new BigDecimal("100").compareTo(info.getBigDecimal("totalAmount")));
        assertEquals(1, info.getIntValue("invoiceCount"));
        // Looking the bill up by image number alone gives back the same billId as looking it up by
        // id.
        assertEquals(billId, ImageQueryService.queryImageInfo("FM040", null).getJSONObject("data").getLongValue("billId"));

        List<ViewImageDTO> groups = ImageQueryService.groupViewImageDTO(info, null);
        // Without a group config, the groups are cover, domestic invoices and attachments in that
        // order, and each invoice entry carries viewOriginalFile "1".
        assertEquals(java.util.Arrays.asList("封面", "国内发票", "附件"), groupNames(groups));
        assertEquals("1", groups.get(1).getGroupData().getJSONObject(0).getString("viewOriginalFile"));
    }

    @Test
    public void oldQueryWithPaperInvoicesConfiguredGroupsAndUnknownBill() throws Exception {
        TestHost.saveConfig("bds_config", "query_image_new_open", "0");
        RimFixture.pushedBill("E41", "FM041", "S3", "S4");
        JSONObject info = ImageQueryService.queryImageInfo("FM041", null);
        JSONObject data = info.getJSONObject("data");
        assertEquals("S3", data.getJSONArray("electronicInvoice").getJSONObject(0).getString("serialNo"));
        JSONObject paper = data.getJSONArray("paperInvoice").getJSONObject(0);
        assertEquals("S4", paper.getString("serialNo"));
        assertEquals("3", paper.getString("type"));
        // The total covers both invoices of this bill, 300, against 100 for the single-invoice
        // bill in the first test.
        assertEquals(0, new BigDecimal("300").compareTo(info.getBigDecimal("totalAmount")));

        // 按发票类型分组，未配置的类型与附件归入 default 分组；过滤器在分组前生效
        TestHost.saveConfig("bds_config", "view_image_group_config",
                "{\"invoiceType\":{\"" + RimFixture.ELE_TYPE + "\":\"数电发票\",\"default\":\"其他\"}}");
        List<ViewImageDTO> groups = ImageQueryService.groupViewImageDTO(ImageQueryService.queryImageInfo("FM041", null), null);
        assertEquals(java.util.Arrays.asList("封面", "数电发票", "其他"), groupNames(groups));
        // The default group holds two entries: the unconfigured invoice type and the attachment.
        assertEquals(2, groups.get(2).getGroupData().size());
        // The filter removes attach entries before grouping, so the default group drops from two
        // entries to one.
        groups = ImageQueryService.groupViewImageDTO(ImageQueryService.queryImageInfo("FM041", null),
                (JSONArray all) -> all.removeIf(o -> "attach".equals(((JSONObject) o).getString("imageType"))));
        assertEquals(1, groups.get(2).getGroupData().size());

        assertEquals("0214", ImageQueryService.queryImageInfo(null, 404L).getString("errcode"));
        assertEquals("0214", ImageQueryService.queryImageInfo("NOPE", null).getString("errcode"));
        // Grouping an error result gives an empty list rather than failing.
        assertEquals(0, ImageQueryService.groupViewImageDTO(ImageQueryService.queryImageInfo("NOPE", null), null).size());
    }
}
