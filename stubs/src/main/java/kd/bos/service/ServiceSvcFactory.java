// Stand-in of the platform: the services by interface; public parameters are the seeded app parameters of that
// form id (section "_parameters" with "app" = the form id).
package kd.bos.service;

import kd.bos.param.service.IParameterReaderService;
import standin.Context;

public class ServiceSvcFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IParameterReaderService.class) {
            return (T) (IParameterReaderService) Context::getPublicParameters;
        }
        throw new IllegalArgumentException("The stand-in offers no service " + type.getName());
    }
}
