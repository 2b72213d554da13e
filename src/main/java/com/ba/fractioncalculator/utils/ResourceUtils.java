package com.ba.fractioncalculator.utils;

import com.ba.fractioncalculator.R;

import java.lang.reflect.Field;

/**
 * a utils class for resources
 */
public class ResourceUtils {

    /**
     * Indicates the prefix used by the resource designation
     */
    public enum ResourcePrefix {

        /** NO dedicated prefix **/
        NONE("");

        final String prefix;

        ResourcePrefix(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * Indicates the suffix used by the resource designation
     */
    public enum ResourceSuffix {

        /** NO dedicated suffix **/
        NONE("");

        final String suffix;

        ResourceSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    public static int getStringResourceId(String resourceCd) {
        return getResourceId(resourceCd, R.string.class);
    }

    public static int getDrawableResourceId(String resourceCd) {
        return getResourceId(resourceCd, R.drawable.class);
    }

    private static int getResourceId(String resourceCd, Class<?> resourceTypeClass) {
        int resourceId = -1;
        try {
            Field idField = resourceTypeClass.getDeclaredField(resourceCd);
            resourceId = idField.getInt(idField);
        } catch (Exception e) {

        }
        return resourceId;
    }
}
