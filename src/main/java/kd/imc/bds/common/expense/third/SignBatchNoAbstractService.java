/*
 * Declares one no-argument method through which implementers supply a String.
 */
package kd.imc.bds.common.expense.third;

public interface SignBatchNoAbstractService {

    String getSignBatchNo();

}
