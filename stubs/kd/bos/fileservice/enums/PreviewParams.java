/** Stand-in for the platform's preview keys and statuses. */
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"),
    RESULT("result"),
    ERROR("error"),
    PDF_SUCCESS("pdfSuccess"),
    XLSX_SUCCESS("xlsxSuccess"),
    NOT_NEED_CHANGE("notNeedChange");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
