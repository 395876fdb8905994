/*
 * Returns a display name by passing AppInfo.getAppInfo() through ProviderAdapter.adapt.
 */
package flipboard.gui;

import inject.ProvidesFactory;
import providers.ProviderAdapter;

public final class DisplayNameProvider implements ProvidesFactory {

    public static String getDisplayName() {
        return ProviderAdapter.adapt(AppInfo.getAppInfo());
    }

}
