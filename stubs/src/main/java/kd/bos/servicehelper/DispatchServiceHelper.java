// Stand-in of the platform: calls a service of another app by cloud, app and service name. The stand-in knows the
// replacements under standin/ by those names.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import standin.SimOriginalBillService;

public class DispatchServiceHelper {
    /**
     * Only the services in this map resolve, and any other name throws; the platform instead
     * dispatches to the services its apps publish.
     */
    private static final Map<String, Object> SERVICES = Map.of(
            "imc.sim.OBBotpConvertServiceImpl", new SimOriginalBillService());

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + cloudId + "." + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName);
    }
}
