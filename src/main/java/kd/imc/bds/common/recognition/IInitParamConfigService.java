/*
 * Hook that lets a classifier receive the text after '#' in its configured entry.
 */
package kd.imc.bds.common.recognition;

public interface IInitParamConfigService {
	
	void intParamConfig(String param);
}
