/*
 * Deletes image bills and their files for an expense bill id, and each public method first looks
 * up the image bill through ExpenseUtils.getBillDOOfExpenseId. delete and the two attachment
 * methods only touch bds_file rows whose resource is service_sync, and they do nothing when no
 * image bill is found. deleteOfExpenseId instead removes everything tied to the bill across
 * bds_file, bds_invoice, the bill-file and bill-invoice links and bds_bill_log. It throws
 * MsgException when the id is blank or no bill exists, and it deletes the bds_bill row last.
 */
package kd.imc.bds.common.expense;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.expense.util.ExpenseUtils;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像单据及文件删除
 */
public class ImageDeleteService {

	/**
	 * Removes only the service_sync files of the bill, then the bill row itself; files from other
	 * resources stay behind, and invoices and link tables are untouched.
	 */
	public void delete(JSONObject params) {

		DynamicObject bdsBills = ExpenseUtils.getBillDOOfExpenseId(params.getString("billId"));

		if (bdsBills == null) {
			return;
		}
		Object bdsBillId = bdsBills.getPkValue();
		QFilter billIdQf = new QFilter("billid", "=", bdsBillId);
		QFilter resourceQf = new QFilter("resource", "=", "service_sync");
		DeleteServiceHelper.delete("bds_file", new QFilter[] { billIdQf, resourceQf });

		DeleteServiceHelper.delete("bds_bill",
				new QFilter[] { new QFilter("id", "=", bdsBillId) });
	}

	/**
	 * Treats attachmentFile as the set of attachments to keep. Each entry is hashed with SHA-256
	 * and compared to the stored file_hash values, and every attach-type service_sync file whose
	 * hash is missing from that set is deleted. A missing attachmentFile array throws a
	 * NullPointerException in the loop.
	 */
	public void deleteAttachMent(JSONObject params) {
		DynamicObject bdsBills = ExpenseUtils.getBillDOOfExpenseId(params.getString("billId"));

		if (bdsBills == null) {
			return;
		}
		Object bdsBillId = bdsBills.getPkValue();
		JSONArray attachmentFile = params.getJSONArray("attachmentFile");
		List<String> fileListHash = new ArrayList();
		for (Object file : attachmentFile) {
			fileListHash.add(FileUtils.getSHA256((String) file));
		}
		QFilter billIdQf = new QFilter("billid", "=", bdsBillId);
		QFilter resourceQf = new QFilter("resource", "=", "service_sync");
		QFilter fileTypeQF = new QFilter("file_type", "=", "attach");
		DynamicObjectCollection fileList = QueryServiceHelper.query("bds_file", "id,file_hash",
				new QFilter[] { billIdQf, resourceQf, fileTypeQF });
		List<Long> deleteFileList = new ArrayList();
		// Linear search for each stored file; for example, stored hashes A, B and C checked
		// against kept hashes A and C leave only B's id in deleteFileList.
		for (DynamicObject file : fileList) {
			Boolean flag = Boolean.valueOf(true);
			for (String fileHash : fileListHash)
				if (file.getString("file_hash").equals(fileHash)) {
					flag = Boolean.valueOf(false);
					break;
				}
			if (flag.booleanValue()) {
				deleteFileList.add(Long.valueOf(file.getLong("id")));
			}
		}
		QFilter deleteFilter = new QFilter("id", "in", deleteFileList);

		DeleteServiceHelper.delete("bds_file", new QFilter[] { deleteFilter });
	}
	/**
	 * Deletes files by explicit id, but the delete filter also carries the bill, resource and
	 * attach-type conditions, so ids that belong to another bill or to other file types are
	 * ignored.
	 */
	public void deleteAttachMentByIds(JSONObject params) {
		DynamicObject bdsBills = ExpenseUtils.getBillDOOfExpenseId(params.getString("billId"));

		if (bdsBills == null) {
			return;
		}
		Object bdsBillId = bdsBills.getPkValue();
		QFilter billIdQf = new QFilter("billid", "=", bdsBillId);
		QFilter resourceQf = new QFilter("resource", "=", "service_sync");
		QFilter fileTypeQF = new QFilter("file_type", "=", "attach");
		QueryServiceHelper.query("bds_file", "file_url,id",
				new QFilter[] { billIdQf, resourceQf, fileTypeQF });
		JSONArray attachmentIds = params.getJSONArray("attachmentIds");
		List<Long> deleteFileList = new ArrayList();
		for (Object id : attachmentIds) {
				// Each id goes through its string form, so both numbers and numeric strings parse;
				// anything non-numeric throws NumberFormatException.
				deleteFileList.add(Long.valueOf(String.valueOf(id)));
		}
		QFilter deleteFilter = new QFilter("id", "in", deleteFileList);

		DeleteServiceHelper.delete("bds_file", new QFilter[] { deleteFilter, billIdQf, resourceQf, fileTypeQF });
	}
	public void deleteOfExpenseId(JSONObject params) {

		// expenseId takes precedence over billId, and if both are blank the method ends with a
		// PARAM_NULL error.
		String expenseId = params.getString("expenseId");
		if (StringUtils.isBlank(expenseId)) {
			expenseId = params.getString("billId");
		}
		if (StringUtils.isBlank(expenseId)) {
			throw new MsgException(ErrorType.PARAM_NULL.getCode(), "\u5355\u636eid\u4e3a\u7a7a");
		}

		// 获取影像单据
		DynamicObject bdsBill = ExpenseUtils.getBillDOOfExpenseId(expenseId);
		if (bdsBill == null) {
			throw new MsgException(ErrorType.IMAGE_NO_EMPTY);
		}
		Object bdsBillId = bdsBill.getPkValue();
		// 定义影像单据id过滤条件
		QFilter imageBillIdQF = new QFilter("billid", "=", bdsBillId);

		// 查询单据下的文件id
		DynamicObject[] load = BusinessDataServiceHelper.load("bds_file", "id",
				new QFilter[] { imageBillIdQF });

		// The file ids must be read before the bds_file rows are deleted, because the invoice
		// delete below matches invoices by fileid as well as by billid.
		List<Long> scanFileIds = Arrays.stream(load).map(v -> v.getLong("id")).collect(Collectors.toList());

		// 删除文件
		DeleteServiceHelper.delete("bds_file", new QFilter[] { imageBillIdQF });
		// 删除发票
		DeleteServiceHelper.delete("bds_invoice",
				new QFilter[] { new QFilter("fileid", "in", scanFileIds).or(imageBillIdQF) });
		// 删除单据影像关联关系
		DeleteServiceHelper.delete("bds_bill_file", new QFilter[] { imageBillIdQF });
		// 删除单据发票关联关系
		DeleteServiceHelper.delete("bds_bill_invoice", new QFilter[] { imageBillIdQF });
		// 删除单据日志数据
		DeleteServiceHelper.delete("bds_bill_log", new QFilter[] { imageBillIdQF });
		// 最后删除影像单据
		DeleteServiceHelper.delete("bds_bill",
				new QFilter[] { new QFilter("id", "=", bdsBillId) });
	}

}
