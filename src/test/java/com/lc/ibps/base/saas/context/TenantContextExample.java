package com.lc.ibps.base.saas.context;

import java.util.Collections;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The library's example, not a test: MockHttpServletRequest stands in for the request
 * that a servlet container would bind to the thread.
 * Arguments: [header X-Authorization-tenantid] [parameter tenantId] [forced tenant id]; an empty one is not set.
 */
public class TenantContextExample {

    public static void main(String[] args) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (given(args, 0)) {
            request.addHeader("X-Authorization-tenantid", args[0]);
        }
        if (given(args, 1)) {
            request.setParameter("tenantId", args[1]);
        }
        // Binds the mock request to this thread so TenantContext can read its header and
        // parameter.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        System.out.println("isTenantEnabled: " + TenantContext.isTenantEnabled());
        System.out.println("getCurrentTenantId: " + TenantContext.getCurrentTenantId());
        if (given(args, 2)) {
            // The forced map's "id" wins over both header and parameter.
            TenantContext.forceTenantObject(Collections.singletonMap("id", args[2]));
            System.out.println("getCurrentTenantId after forcing: " + TenantContext.getCurrentTenantId());
        }
        System.out.println("isPortalUser: " + TenantContext.isPortalUser());

        // Clears the thread's tenant values and unbinds the request, so the last line prints the
        // default id.
        TenantContext.clear();
        RequestContextHolder.resetRequestAttributes();
        System.out.println("getCurrentTenantId after clear: " + TenantContext.getCurrentTenantId());
    }

    private static boolean given(String[] args, int index) {
        // An empty argument counts as not given and sets nothing.
        return args.length > index && !args[index].isEmpty();
    }
}
