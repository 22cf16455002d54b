/*
 * Contract for a recognizer that reports file type details from a URL and file name.
 */
package kd.imc.bds.common.recognition;

import kd.imc.bds.common.model.MatchFileInfo;

public interface IAutoClassifyService {
	
	MatchFileInfo getTypeByFile(String fileUrl, String fileName) throws Exception;
}
