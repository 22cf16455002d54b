/*
 * Maps each outbound message type to a request path, a flag saying whether its payload needs
 * encryption, and an event type. The static getUrl lets callers look up a path from the message
 * type string alone.
 */
package kd.imc.bds.common.constant;

public enum AwsFpyEnum {
	MSG_MATCH_FILE(AwsFpyConstant.MSG_MATCH_FILE,"/ai/knowledge/match/file",false, ""),
	MSG_GET_INVOICE_BY_EXPENSE_ID("msg_getInvoiceByExpense_id","/m6/bill/expense/message/query/expenseId/thirdparty",true, ""),
	MSG_QUERY_INVOICE("query_invoice","/m3/bill/firmament/img/handle",false, "17"),
	//智能知识库 文档解析
	AI_KNOWLEDGE_NLP_SERVICE_DOCUMENT_ANALYZE("ai_knowledge_nlp_service_document_analyze","/ai/knowledge/nlpService/document/analyze",false, "");
	;

	AwsFpyEnum(String msg_type, String url, Boolean needEncrypt, String eventType) {
		this.msgType = msg_type;
		this.url = url;
		this.needEncrypt = needEncrypt;
		this.eventType = eventType;
	}
	
	private final String msgType;
	private final String url;
	private final Boolean needEncrypt;
	private final String eventType;
	public String getMsgType() {
		return msgType;
	}
	public String getUrl() {
		return url;
	}
	public Boolean getNeedEncrypt() {
		return needEncrypt;
	}
	
	public String getEventType() {
		return eventType;
	}

	/**
	 * Scans every constant and returns the path of the first one whose msgType equals the
	 * argument, so "query_invoice" yields "/m3/bill/firmament/img/handle"; an unknown or null type
	 * yields null.
	 */
	public static String getUrl(String msgType){
		for (AwsFpyEnum awsfpyEnum:values()){
			if(awsfpyEnum.getMsgType().equals(msgType)){
				return awsfpyEnum.getUrl();
			}
		}
		return null;
	}
}
