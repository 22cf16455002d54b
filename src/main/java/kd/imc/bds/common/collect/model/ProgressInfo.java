/*
 * Tracks how many files of one upload batch are done and turns that into a percentage. getProgress
 * and isFinish both compare dealCount with fileCount, and needFresh is fixed by the constructor
 * because it has no setter.
 */
package kd.imc.bds.common.collect.model;

import java.math.BigDecimal;

public class ProgressInfo {

    private String uploadBatch;
    private int fileCount;
    private boolean needFresh;
    private int dealCount;

    public ProgressInfo(String uploadBatch, int fileCount, int dealCount, boolean needFresh) {
        this.uploadBatch = uploadBatch;
        this.fileCount = fileCount;
        this.dealCount = dealCount;
        this.needFresh = needFresh;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public int getDealCount() {
        return dealCount;
    }

    public void setDealCount(int dealCount) {
        this.dealCount = dealCount;
    }

    public int getProgress() {
        if (dealCount >= fileCount) {
            return 100;  //都处理完了，返回100
        }
        // Divides to 8 decimals with half-up rounding, multiplies by 100 and truncates: 1 of 3
        // gives 0.33333333, so 33. With fileCount 0 and dealCount 0 the earlier branch returns
        // 100, so this division is never reached with a zero divisor.
        BigDecimal rate = new BigDecimal(dealCount)
                .divide(new BigDecimal(fileCount),8, BigDecimal.ROUND_HALF_UP);
        return rate.multiply(new BigDecimal(100)).intValue();
    }

    public boolean isFinish() {
        return dealCount >= fileCount;
    }

    public String getUploadBatch() {
        return uploadBatch;
    }

    public void setUploadBatch(String uploadBatch) {
        this.uploadBatch = uploadBatch;
    }

    public boolean isNeedFresh() {
        return needFresh;
    }
}
