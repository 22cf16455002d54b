/*
 * Implements IBdsXMLTrans: parsing hands the XML to Dom4jUtil.getImageList, and the two builders
 * turn an image list back into text.
 */
package kd.imc.bds.common.utils;

import java.util.Iterator;

import kd.imc.bds.common.model.BaseBillInfo;
import kd.imc.bds.common.model.BaseImageList;

public class BdsXMLTrans extends IBdsXMLTrans {


	@Override
	public BaseImageList parseXml(String inputXml,Class clzz) {
		return Dom4jUtil.getImageList(inputXml,clzz);
	}

	@Override
	public String buildContent(BaseImageList baseImageList) {
		StringBuilder content = new StringBuilder();

		// An empty list gives the empty string; each item is appended by its toString with no
		// separator.
		if(baseImageList.getImageList().size() > 0){

			Iterator iter = baseImageList.getImageList().iterator();
			while (iter.hasNext()) {
				content.append(iter.next());
			}
		}
		return content.toString();
	}

	@Override
	public String buildBillContent(BaseImageList baseImageList) {
		StringBuilder content = new StringBuilder();

		if(baseImageList.getImageList().size() > 0){

			Iterator iter = baseImageList.getImageList().iterator();
			while (iter.hasNext()) {
				// Items must be BaseBillInfo or the cast throws; each becomes one self-closing tag
				// with values appended bare, e.g. <Bill  BillNumber=001 BillCause=...
				// BillAmount=... BillImageMark=... />.
				BaseBillInfo billInfo  = (BaseBillInfo) iter.next();
				content.append("<Bill ");
				content.append(" BillNumber=").append(billInfo.getNumber());
				content.append(" BillCause=").append(billInfo.getCause());
				content.append(" BillAmount=").append(billInfo.getAmount());
				content.append(" BillImageMark=").append(billInfo.getImageMark());
				content.append(" />");
			}
		}
		return content.toString();
	}


}
