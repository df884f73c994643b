// Stand-in of the platform: reads public parameters.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {

    Map<String, Object> loadPublicParameterFromCache(String formId);
}
