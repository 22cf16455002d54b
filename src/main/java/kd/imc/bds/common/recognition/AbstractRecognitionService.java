/*
 * Supplies the recognition-check service: getInstance returns the implementation configured in
 * BdsConfigContant, or a new RimRecognitionServiceImpl when none is configured.
 */
package kd.imc.bds.common.recognition;

import java.util.Map;

import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.recognition.impl.RimRecognitionServiceImpl;

public abstract class AbstractRecognitionService {
	
    /**
     * Takes a parameter map and returns results keyed by Long id.
     */
    public abstract Map<Long, String>  recognitionCheck(Map<String,Object> params);
	
	public static AbstractRecognitionService getInstance() {
		AbstractRecognitionService rimRecognitionService = (AbstractRecognitionService) BdsConfigContant.recognitionClass();
		if(rimRecognitionService == null) {
			return new RimRecognitionServiceImpl();
		}
		
		return rimRecognitionService;
	} 
}
