/*
 * Holds per-thread tenant state for multi-tenant data access in inheritable thread locals, set and
 * read through static accessors. Each slot has a set, get and clear method. Getters replace an
 * unset value with a default such as false, "" or "-999" so that callers rarely see null. A forced
 * tenant, given as an id or as an object, takes priority over the normal tenant when the current
 * tenant is resolved. Request headers and parameters come next, through Spring's
 * RequestContextHolder. clear resets most slots and should be called before a pooled thread is
 * reused.
 */
package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TenantContext {
    /**
     * 租户ID。
     */
    private static final ThreadLocal<String> TENANT_ID = new InheritableThreadLocal<>();
    /**
     * Normal tenant object; getTenant returns it only when no forced tenant object is set.
     */
    private static final ThreadLocal<Object> TENANT = new InheritableThreadLocal<>();

    private static final ThreadLocal<Object> MAIN_TENANT = new InheritableThreadLocal<>();
    /**
     * Tenant collection for the thread; isPortalUser treats an empty value here as a user with no
     * tenants.
     */
    private static final ThreadLocal<Object> TENANTS = new InheritableThreadLocal<>();

    /**
     * 强制租户ID。
     */
    private static final ThreadLocal<String> FORCE_TENANT_ID = new InheritableThreadLocal<>();
    /**
     * Forced tenant object; it overrides TENANT in getTenant, and forceTenant reads its id when
     * FORCE_TENANT_ID is empty.
     */
    private static final ThreadLocal<Object> FORCE_TENANT = new InheritableThreadLocal<>();

    /**
     * 租户数据源别名
     */
    private static final ThreadLocal<String> TENANT_DS_ALIAS = new InheritableThreadLocal<>();

    /**
     * 强制租户数据源别名
     */
    private static final ThreadLocal<String> FORCE_TENANT_DS_ALIAS = new InheritableThreadLocal<>();

    /**
     * 忽略租户信息。
     */
    private static final ThreadLocal<Boolean> IGNORE_ALL = new InheritableThreadLocal<>();
    /**
     * 忽略某个租户
     */
    private static final ThreadLocal<Boolean> IGNORE_ONE = new InheritableThreadLocal<>();
    /**
     * 租户关系
     */
    private static final ThreadLocal<Boolean> TENANT_RELATION = new InheritableThreadLocal<>();
    /**
     * 停止传播
     */
    private static final ThreadLocal<Boolean> STOP_PROPAGATION = new InheritableThreadLocal<>();
    /**
     * 租户管理员
     */
    private static final ThreadLocal<Boolean> TENANT_ADMIN = new InheritableThreadLocal<>();
    /**
     * 租户 token
     */
    private static final ThreadLocal<String> TENANT_TOKEN = new InheritableThreadLocal<>();
    /**
     * 租户数据源
     */
    private static final ThreadLocal<Boolean> TENANT_DATA_SOURCE = new InheritableThreadLocal<>();

    /**
     * Read from the environment on every call, with false when the property is absent.
     */
    public static boolean isTenantEnabled() {
        return EnvUtil.getProperty("db.tenant.enabled", Boolean.class, false);
    }

    public static boolean isTenantDatasourceSingle() {
        return EnvUtil.getProperty("db.tenant.datasource.single", Boolean.class, false);
    }

    public static boolean isNoTenantIgnore() {
        return EnvUtil.getProperty("db.tenant.enabled", Boolean.class, false);
    }

    /**
     * Inheritable values are copied into child threads when those threads are created, and they
     * stay on pooled threads until removed. Call this when a unit of work ends. FORCE_TENANT_ID
     * and TENANT_DATA_SOURCE are not removed by this method.
     */
    public static void clear() {
        TenantContext.clearTenantAdmin();
        TenantContext.clearStopPropagation();
        TenantContext.clearTenantRelation();
        TenantContext.clearTenantId();
        TenantContext.clearTenant();
        TenantContext.clearForceTenantObject();
        TenantContext.clearTenantDsAlias();
        TenantContext.clearForceTenantDsAlias();
        TenantContext.clearIgnore();
        TenantContext.clearIgnoreOne();
        TenantContext.clearMainTenant();
        TenantContext.clearTenants();
        TenantContext.clearTenantToken();
    }

    public static void clearTenantToken() {
        TENANT_TOKEN.remove();
    }

    public static void setTenantToken(String tenantToken) {
        TENANT_TOKEN.set(tenantToken);
    }

    public static String getTenantToken() {
        return Optional.ofNullable(TENANT_TOKEN.get()).orElse("");
    }

    public static void clearTenantAdmin() {
        TENANT_ADMIN.remove();
    }

    public static void setTenantAdmin(Boolean isTenantAdmin) {
        TENANT_ADMIN.set(isTenantAdmin);
    }

    public static Boolean isTenantAdmin() {
        // An unset flag reads as false, so callers can unbox the result without a null check; the
        // other Boolean getters below follow the same pattern.
        return Optional.ofNullable(TENANT_ADMIN.get()).orElse(false);
    }

    public static void clearTenantDatasource() {
        TENANT_DATA_SOURCE.remove();
    }

    public static void setTenantDatasource(Boolean isTenantDatasource) {
        TENANT_DATA_SOURCE.set(isTenantDatasource);
    }

    public static Boolean isTenantDatasource() {
        return Optional.ofNullable(TENANT_DATA_SOURCE.get()).orElse(false);
    }

    public static void clearStopPropagation() {
        STOP_PROPAGATION.remove();
    }

    public static void setStopPropagation(Boolean isStopPropagation) {
        STOP_PROPAGATION.set(isStopPropagation);
    }

    public static Boolean isStopPropagation() {
        return Optional.ofNullable(STOP_PROPAGATION.get()).orElse(false);
    }

    public static void clearTenantRelation() {
        TENANT_RELATION.remove();
    }

    public static void setTenantRelation(Boolean isTenantRelation) {
        TENANT_RELATION.set(isTenantRelation);
    }

    public static Boolean isTenantRelation() {
        return Optional.ofNullable(TENANT_RELATION.get()).orElse(false);
    }

    public static void clearTenant() {
        TENANT.remove();
    }

    public static void setTenant(Object tenant) {
        TENANT.set(tenant);
    }

    public static Object getTenant() {
        // A forced tenant object wins; the stored tenant is returned only when no forced object is
        // set, and it may be null.
        return Optional.ofNullable(forceTenantObject()).orElse(TENANT.get());
    }

    public static void clearTenantId() {
        TENANT_ID.remove();
    }

    public static void setTenantId(String tenantId) {
        TENANT_ID.set(tenantId);
    }

    public static String getTenantId() {
        // An unset id falls back to "-999", the same value that setDefaultTenantId stores.
        return Optional.ofNullable(TENANT_ID.get()).orElse("-999");
    }

    /**
     * 获取当前租户ID
     */
    public static String getCurrentTenantId() {
        // Resolution order: forced id first, then the request header, then the request parameter,
        // then the stored id or "-999". With no forced tenant, no request and setTenantId("7"),
        // the result is "7". The fallback is computed even when a forced id exists, because orElse
        // evaluates its argument eagerly.
        return Optional.ofNullable(TenantContext.forceTenant())
                .orElse(TenantContext.getTenantHeaderValue(
                        Optional.ofNullable(TenantContext.getTenantId()).orElse("-999")));
    }

    public static Boolean isPortalUser() {
        // A portal user is neither a tenant admin nor has any tenants, with emptiness judged by
        // BeanUtils.isEmpty.
        return !isTenantAdmin() && BeanUtils.isEmpty(getTenants());
    }

    public static void clearMainTenant() {
        MAIN_TENANT.remove();
    }

    public static void setMainTenant(Object mainTenant) {
        MAIN_TENANT.set(mainTenant);
    }

    public static Object getMainTenant() {
        return MAIN_TENANT.get();
    }

    public static void clearTenants() {
        TENANTS.remove();
    }

    public static void setTenants(Object tenants) {
        TENANTS.set(tenants);
    }

    public static Object getTenants() {
        return TENANTS.get();
    }

    public static void setDefaultTenantId() {
        // Stores the same "-999" that getTenantId returns when no id is set.
        setTenantId("-999");
    }

    public static void ignore() {
        // Until this is called, or after clearIgnore, isIgnoreAll reports false.
        IGNORE_ALL.set(true);
    }

    public static void clearIgnore() {
        IGNORE_ALL.remove();
    }

    public static void forceTenantObject(Object forceTenant) {
        FORCE_TENANT.set(forceTenant);
    }

    public static Object forceTenantObject() {
        return FORCE_TENANT.get();
    }

    public static void clearForceTenantObject() {
        FORCE_TENANT.remove();
    }

    public static void clearTenantDsAlias() {
        TENANT_DS_ALIAS.remove();
    }

    public static void setTenantDsAlias(String dsAlias) {
        TENANT_DS_ALIAS.set(dsAlias);
    }

    public static String getTenantDsAlias() {
        return Optional.ofNullable(TENANT_DS_ALIAS.get()).orElse("");
    }

    public static void clearForceTenantDsAlias() {
        FORCE_TENANT_DS_ALIAS.remove();
    }

    public static void setForceTenantDsAlias(String dsAlias) {
        FORCE_TENANT_DS_ALIAS.set(dsAlias);
    }

    public static String getForceTenantDsAlias() {
        return Optional.ofNullable(FORCE_TENANT_DS_ALIAS.get()).orElse("");
    }

    public static String forceTenant() {
        // A forced id string, when it is non-empty, takes priority over the forced object.
        String forceTenantId = FORCE_TENANT_ID.get();
        if (StringUtil.isNotEmpty(forceTenantId)) { // 如果已设置强制租户ID，则直接返回
            return forceTenantId;
        }

        Object tenantObject = forceTenantObject();
        if (BeanUtils.isNotEmpty(tenantObject)) {
            // The object is turned into JSON and read back as a Map so that any bean or map shape
            // yields its "id" entry. For example, {"id":42} gives "42". When the entry is missing,
            // String.valueOf turns null into the text "null".
            forceTenantId = String.valueOf(JacksonUtil.getDTO(JacksonUtil.toJsonString(tenantObject), Map.class).get("id"));
        }
        // Null when neither a forced id nor a forced object is set; an empty forced id with no
        // object is returned as "".
        return forceTenantId;
    }

    public static Boolean isIgnoreAll() {
        return Optional.ofNullable(IGNORE_ALL.get()).orElse(false);
    }

    public static void clearIgnoreOne() {
        IGNORE_ONE.remove();
    }

    public static void ignoreOne(boolean value) {
        IGNORE_ONE.set(value);
    }

    public static Boolean isIgnoreOne() {
        return Optional.ofNullable(IGNORE_ONE.get()).orElse(false);
    }

    private static ServletRequestAttributes getRequestContextHolder() {
        // Null when the current thread has no bound request, such as a background thread; the cast
        // assumes a servlet environment.
        return (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    }

    private static HttpServletRequest getRequest() {
        ServletRequestAttributes attributes = getRequestContextHolder();
        // These null checks let header and parameter lookups return null instead of throwing when
        // no request is bound.
        if (attributes == null) {
            return null;
        }
        return attributes.getRequest();
    }

    private static String getHeader(String name) {
        HttpServletRequest request = getRequest();
        if (request == null) {
            return null;
        }
        return request.getHeader(name);
    }

    public static String getHeader(String name, String defaultValue) {
        String requestValue = getHeader(name);
        // The default is used both when there is no request and when the header is absent.
        return Optional.ofNullable(requestValue).orElse(defaultValue);
    }

    public static String getTenantHeaderValue(String defaultValue) {
        String parameter_tenantId = getRequestParameterValueByName("tenantId");
        String tenantId = TenantContext.getHeader("X-Authorization-tenantid");
        // The header wins over the parameter. For example, header "t1" with parameter "t2" gives
        // "t1"; with only the parameter, "t2"; with neither, the default.
        return Optional.ofNullable(Optional.ofNullable(tenantId).orElse(parameter_tenantId)).orElse(defaultValue);
    }

    protected static String getRequestParameterValueByName(String name) {
        // Null when no request is bound to the thread; otherwise this returns the first value of
        // the named parameter, or null if the parameter is absent.
        HttpServletRequest request = getRequest();
        if (request == null) {
            return null;
        }
        return request.getParameter(name);
    }

}
