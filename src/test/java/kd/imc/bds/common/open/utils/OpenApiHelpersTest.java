/*
 * Tests the open API helpers against the context from TestHost. Operate logs are recorded and
 * later completed through the same params object, event codes round-trip back to their params, and
 * login and real URLs are built from the context's domain. submitApi turns a returned value or a
 * thrown exception into an ApiResult. Each test starts with TestHost.reset, whose context supplies
 * the trace id and query string used below.
 */
package kd.imc.bds.common.open.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.bean.ExpenseBean;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.exception.MsgException;

/** The open API helpers: operate logs, event codes, login URLs, page ids and results. */
public class OpenApiHelpersTest {

    /**
     * Context from reset; its trace id and query string feed the helpers.
     */
    private RequestContext ctx;

    @BeforeEach
    public void setUp() {
        ctx = TestHost.reset();
    }

    @Test
    public void operateLogIsRecordedThenCompleted() {
        JSONObject params = new JSONObject();
        params.put("scanBillNo", "IMG-1");
        params.put("data", new JSONObject());
        // A 300-character value pushes content past 255 characters, so the truncation can be
        // checked.
        params.put("long", String.join("", Collections.nCopies(300, "x")));
        // Saving the log writes its id back into params and into params' data object, and
        // recordOperateLogResult later finds the row through that id.
        APIOperateLogUtils.recordOperateLog(params, "55", "submit", "IMG-1");
        Object logId = params.get("operateLogId");
        assertEquals(logId, params.getJSONObject("data").get("operateLogId"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "bds_api_operate_log");
        // content is cut to 255 characters while content_tag keeps the full text.
        assertEquals(255, log.getString("content").length());
        assertTrue(log.getString("content_tag").length() > 300);
        assertEquals(ctx.getTraceId(), log.getString("traceid"));

        Date begin = new Date(1000L);
        APIOperateLogUtils.recordOperateLogResult(params, begin, new Date(2000L), "{\"success\":true}");
        log = BusinessDataServiceHelper.loadSingle(logId, "bds_api_operate_log");
        assertEquals("{\"success\":true}", log.getString("json_tag"));
        assertEquals(begin, log.getDate("begin_time"));
        // image_no is expected to come from scanBillNo in params.
        assertEquals("IMG-1", log.getString("image_no"));
    }

    @Test
    public void eventCodesUrlsAndPageIds() {
        JSONObject params = new JSONObject();
        params.put("scanBillNo", "IMG-1");
        params.put("resource", "ERP");
        // The code resolves back to these params, and an unknown code gives null.
        String code = EventCodeUtils.getEventCode(params);
        assertEquals("IMG-1", EventCodeUtils.getParam4EventCode(code).getString("scanBillNo"));
        assertNull(EventCodeUtils.getParam4EventCode("unknown"));

        // The access_token from the query string is carried into the login URL, and the redirect
        // target is URL-encoded.
        ctx.setQueryString("access_token=tok1");
        String base = UrlService.getDomainContextUrl();
        assertEquals(base + "/accessTokenLogin.do?encode=true&access_token=tok1&redirect=http%3A%2F%2Fx%2Fa%3Fb%3D1",
            UrlUtils.getLoginUrl("http://x/a?b=1"));
        assertEquals(base + "/index.html?code=" + code, UrlUtils.getRealUrl(code, "/index.html?code="));

        ExpenseBean bean = new ExpenseBean();
        bean.setBillImageNo("IMG-1");
        bean.setResource("ERP");
        // The page id is a 64-character value built from image number and resource alone, so the
        // params, the two strings and the bean all give the same id.
        String pageId = FileCollectUtils.getPageId(params);
        assertEquals(64, pageId.length());
        assertEquals(pageId, FileCollectUtils.getPageId("IMG-1", "ERP"));
        assertEquals(pageId, FileCollectUtils.getPageId(bean));

        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("rim_expense_type");
        type.set("number", "travel");
        SaveServiceHelper.save(new DynamicObject[]{type});
        // Bill types are looked up by number, and a number with no saved type gives null.
        assertEquals(type.getLong("id"), FileCollectUtils.getBillType("travel").getLong("id"));
        assertNull(FileCollectUtils.getBillType("other"));
    }

    @Test
    public void submitApiResults() {
        JSONObject data = new JSONObject();
        data.put("k", "v");
        // A returned value gives success with code 0000 and that value as data; a MsgException
        // gives its own code and message, and a KDException gives its ErrorCode's code and
        // message.
        ApiResult ok = OpenServiceConstant.submitApi(Collections.emptyMap(), p -> data);
        assertTrue(ok.getSuccess());
        assertEquals("0000", ok.getErrorCode());
        assertEquals(data, ok.getData());

        ApiResult fail = OpenServiceConstant.submitApi(Collections.emptyMap(), p -> {
            throw new MsgException("1001", "单据不存在");
        });
        assertFalse(fail.getSuccess());
        assertEquals("1001", fail.getErrorCode());
        assertEquals("单据不存在", fail.getMessage());

        ApiResult platform = OpenServiceConstant.submitApi(Collections.emptyMap(), p -> {
            throw new KDException(new ErrorCode("2002", "平台异常"));
        });
        assertEquals("2002", platform.getErrorCode());
        assertEquals("平台异常", platform.getMessage());
    }
}
