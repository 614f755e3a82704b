/*
 * Registers, through Glide's app module, an OkHttp-backed loader for GlideUrl-to-InputStream
 * fetches built from UnsafeOkHttpClient.getUnsafeOkHttpClient(), but only on devices below API
 * level 26.
 */
package com.library.modules;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public class UnsafeOkHttpGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        Log.d("UNSAFE_GLIDE_MODULE", "register UnsafeOkHttpClient");
        if (Build.VERSION.SDK_INT < 26) {
            // replace drops whatever loaders are already registered for the GlideUrl/InputStream
            // pair, so this factory serves every Glide URL load on those devices.
            registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(UnsafeOkHttpClient.getUnsafeOkHttpClient()));
        }
    }
}
