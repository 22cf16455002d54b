package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** Stand-in for the platform's scheduled task base: the scheduler calls execute with a context. */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> param) throws KDException;
}
