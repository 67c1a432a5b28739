/*
 * Checks that Glide, loading through the app context, decodes an opaque image into ARGB_8888. It
 * encodes a blank 16×16 RGB PNG with ImageIO, loads the bytes into a SimpleTarget that stores the
 * bitmap, waits for the callback and then checks the bitmap's config.
 */
package com.nordeto.taeyeonmusicofalbum;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

// Legacy graphics decode into the config that the decoder asks for, on Arm and x86 alike.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideDecodesAnOpaqueImageAsArgb8888() throws Exception {
        // An RGB PNG without alpha, which Glide's own default would decode as RGB_565.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        // An AtomicReference, because the callback's thread need not be the test thread that polls
        // it.
        AtomicReference<Bitmap> decoded = new AtomicReference<>();
        Glide.with(TestSupport.context()).load(png.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded.set(bitmap);
            }
        });
        // Blocks until onResourceReady has stored a bitmap, since the load may finish
        // asynchronously.
        TestSupport.await(() -> decoded.get() != null);
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }
}
