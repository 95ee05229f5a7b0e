/*
 * Exercises TenantContext's per-thread tenant state: defaults, values seen by a child thread, the
 * order in which the current tenant id is chosen, the portal-user rule, the on/off switches and
 * clear(). A request is bound only in tests that need headers or parameters. Because that state is
 * static and per thread, tearDown resets it, the bound request and both system properties after
 * every test, so no test inherits another's values.
 */
package com.lc.ibps.base.saas.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class TenantContextTest {

    /**
     * Header that getCurrentTenantId and getTenantHeaderValue consult; the example program uses
     * the same name.
     */
    private static final String HEADER = "X-Authorization-tenantid";

    @AfterEach
    void tearDown() {
        TenantContext.clear();
        TenantContext.clearTenantDatasource();
        RequestContextHolder.resetRequestAttributes();
        // tenantModeSwitchesReadTheSettings sets these two properties and first expects them
        // unset, so they must not outlive a test.
        System.clearProperty("db.tenant.enabled");
        System.clearProperty("db.tenant.datasource.single");
    }

    /**
     * TenantContext sees headers and parameters only through the request bound to this thread
     * here; tearDown unbinds it.
     */
    private static MockHttpServletRequest bindRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    /**
     * A plain bean, not a Map, shows that forceTenant also reads an id property through a getter.
     */
    public static class Tenant {
        public String getId() {
            return "bean-1";
        }
    }

    @Test
    void tenantModeSwitchesReadTheSettings() {
        // Reading false before the properties are set and true after shows the settings are read
        // on each call, not fixed when the class loads.
        assertFalse(TenantContext.isTenantEnabled());
        assertFalse(TenantContext.isNoTenantIgnore());
        assertFalse(TenantContext.isTenantDatasourceSingle());

        System.setProperty("db.tenant.enabled", "true");
        System.setProperty("db.tenant.datasource.single", "true");
        assertTrue(TenantContext.isTenantEnabled());
        assertTrue(TenantContext.isNoTenantIgnore());
        assertTrue(TenantContext.isTenantDatasourceSingle());
    }

    @Test
    void threadValuesHaveDefaultsAndReachAChildThread() throws InterruptedException {
        // Defaults on a fresh thread: tenant id "-999", empty strings for token and aliases, null
        // for the tenant objects.
        assertEquals("-999", TenantContext.getTenantId());
        assertEquals("", TenantContext.getTenantToken());
        assertEquals("", TenantContext.getTenantDsAlias());
        assertEquals("", TenantContext.getForceTenantDsAlias());
        assertNull(TenantContext.getTenant());
        assertNull(TenantContext.getMainTenant());
        assertNull(TenantContext.getTenants());

        TenantContext.setTenantId("t1");
        TenantContext.setTenantToken("token");
        TenantContext.setTenantDsAlias("ds");
        TenantContext.setForceTenantDsAlias("forced-ds");
        TenantContext.setMainTenant("main");
        AtomicReference<String> seen = new AtomicReference<>();
        // The thread is created after the setters run, so it checks that these five values reach a
        // thread started from this one.
        Thread child = new Thread(() -> seen.set(TenantContext.getTenantId() + " " + TenantContext.getTenantToken()
                + " " + TenantContext.getTenantDsAlias() + " " + TenantContext.getForceTenantDsAlias()
                + " " + TenantContext.getMainTenant()));
        child.start();
        child.join();
        assertEquals("t1 token ds forced-ds main", seen.get());

        // setDefaultTenantId brings the id back to "-999" rather than clearing it to null.
        TenantContext.setDefaultTenantId();
        assertEquals("-999", TenantContext.getTenantId());
    }

    @Test
    void forcedTenantObjectWinsOverTheThreadsTenant() {
        TenantContext.setTenant("own");
        Map<String, String> forced = Collections.singletonMap("id", "f1");
        // While forced, getTenant returns the forced map itself, and forceTenant answers its "id"
        // entry, "f1".
        TenantContext.forceTenantObject(forced);
        assertSame(forced, TenantContext.getTenant());
        assertEquals("f1", TenantContext.forceTenant());

        TenantContext.clearForceTenantObject();
        // Clearing the forced object uncovers the thread's own tenant again; forceTenant then
        // returns null.
        assertEquals("own", TenantContext.getTenant());
        assertNull(TenantContext.forceTenant());
    }

    @Test
    void forcedTenantBeanAnswersItsIdProperty() {
        TenantContext.forceTenantObject(new Tenant());
        assertEquals("bean-1", TenantContext.forceTenant());
    }

    @Test
    void currentTenantIdComesFromTheRequestHeader() {
        bindRequest().addHeader(HEADER, "h1");
        assertEquals("h1", TenantContext.getCurrentTenantId());
        assertEquals("h1", TenantContext.getHeader(HEADER, "none"));
        assertEquals("none", TenantContext.getHeader("X-Other", "none"));
    }

    /**
     * Each step removes the current winner: forced "f1", then header "h1", then parameter "p1",
     * then thread id "t1", and finally the default "-999".
     */
    @Test
    void currentTenantIdTakesForcedThenHeaderThenParameterThenThreadId() {
        MockHttpServletRequest request = bindRequest();
        request.addHeader(HEADER, "h1");
        request.setParameter("tenantId", "p1");
        TenantContext.setTenantId("t1");
        TenantContext.forceTenantObject(Collections.singletonMap("id", "f1"));
        assertEquals("f1", TenantContext.getCurrentTenantId());

        TenantContext.clearForceTenantObject();
        assertEquals("h1", TenantContext.getCurrentTenantId());

        request.removeHeader(HEADER);
        assertEquals("p1", TenantContext.getCurrentTenantId());

        request.removeParameter("tenantId");
        assertEquals("t1", TenantContext.getCurrentTenantId());

        // With nothing else left, clearTenantId makes the result the default "-999", not null.
        TenantContext.clearTenantId();
        assertEquals("-999", TenantContext.getCurrentTenantId());
    }

    /**
     * With no request bound, header lookups return the caller's default, and the current id falls
     * through to the thread value "t1".
     */
    @Test
    void outsideARequestTheHeaderCallsGiveTheDefault() {
        TenantContext.setTenantId("t1");
        assertEquals("d", TenantContext.getHeader(HEADER, "d"));
        assertEquals("d", TenantContext.getTenantHeaderValue("d"));
        assertEquals("t1", TenantContext.getCurrentTenantId());
    }

    @Test
    void portalUserIsNoTenantAdminWithoutTenants() {
        // A fresh thread is not tenant admin and has null tenants, which counts as a portal user.
        assertTrue(TenantContext.isPortalUser());
        TenantContext.setTenantAdmin(true);
        assertFalse(TenantContext.isPortalUser());
    }

    @Test
    void portalUserDependsOnWhetherTheTenantsAreEmpty() {
        List<String> tenants = new ArrayList<>();
        TenantContext.setTenants(tenants);
        // Emptiness is checked on each call against the same list object, so adding "t1" after
        // setTenants flips the answer; an empty string also counts as empty.
        assertTrue(TenantContext.isPortalUser());
        tenants.add("t1");
        assertFalse(TenantContext.isPortalUser());
        TenantContext.setTenants("");
        assertTrue(TenantContext.isPortalUser());
    }

    /**
     * Each switch must read false before set, true after set and false again after its own clear.
     */
    private static void assertSwitch(Runnable set, Runnable clear, Supplier<Boolean> isSet) {
        assertFalse(isSet.get());
        set.run();
        assertTrue(isSet.get());
        clear.run();
        assertFalse(isSet.get());
    }

    @Test
    void perThreadSwitchesAreFalseUntilSetAndEachClearEndsItsOwn() {
        // Every pair is checked on its own, so a clear that ended the wrong switch would fail at
        // that switch's last assertion.
        assertSwitch(TenantContext::ignore, TenantContext::clearIgnore, TenantContext::isIgnoreAll);
        assertSwitch(() -> TenantContext.ignoreOne(true), TenantContext::clearIgnoreOne, TenantContext::isIgnoreOne);
        assertSwitch(() -> TenantContext.setTenantRelation(true), TenantContext::clearTenantRelation,
                TenantContext::isTenantRelation);
        assertSwitch(() -> TenantContext.setStopPropagation(true), TenantContext::clearStopPropagation,
                TenantContext::isStopPropagation);
        assertSwitch(() -> TenantContext.setTenantAdmin(true), TenantContext::clearTenantAdmin,
                TenantContext::isTenantAdmin);
        assertSwitch(() -> TenantContext.setTenantDatasource(true), TenantContext::clearTenantDatasource,
                TenantContext::isTenantDatasource);
    }

    @Test
    void clearResetsEveryValueItNames() {
        TenantContext.setTenantId("t1");
        TenantContext.setTenant("own");
        TenantContext.setMainTenant("main");
        TenantContext.setTenants(Collections.singletonList("t1"));
        TenantContext.forceTenantObject(Collections.singletonMap("id", "f1"));
        TenantContext.setTenantToken("token");
        TenantContext.setTenantDsAlias("ds");
        TenantContext.setForceTenantDsAlias("forced-ds");
        TenantContext.ignore();
        TenantContext.ignoreOne(true);
        TenantContext.setTenantRelation(true);
        TenantContext.setStopPropagation(true);
        TenantContext.setTenantAdmin(true);

        // The tenant datasource switch is not set here; tearDown clears it with its own call.
        TenantContext.clear();

        // "-999" shows that both the forced object and the thread's id are gone, since no request
        // is bound.
        assertEquals("-999", TenantContext.getCurrentTenantId());
        assertNull(TenantContext.getTenant());
        assertNull(TenantContext.getMainTenant());
        assertNull(TenantContext.getTenants());
        assertEquals("", TenantContext.getTenantToken());
        assertEquals("", TenantContext.getTenantDsAlias());
        assertEquals("", TenantContext.getForceTenantDsAlias());
        assertFalse(TenantContext.isIgnoreAll());
        assertFalse(TenantContext.isIgnoreOne());
        assertFalse(TenantContext.isTenantRelation());
        assertFalse(TenantContext.isStopPropagation());
        assertFalse(TenantContext.isTenantAdmin());
    }
}
