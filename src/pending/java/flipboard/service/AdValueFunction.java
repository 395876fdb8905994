/*
 * Wraps a native custom-format ad as a Function that takes a field name and returns that field's
 * value from AdLogger.getFieldValue; the argument must be a String, and andThen and compose use
 * the helper's default implementations.
 */
package flipboard.service;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class AdValueFunction implements Function {
    public final NativeCustomFormatAd ad;

    public AdValueFunction(NativeCustomFormatAd nativeCustomFormatAd) {
        this.ad = nativeCustomFormatAd;
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object obj) {
        return AdLogger.getFieldValue(this.ad, (String) obj);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
