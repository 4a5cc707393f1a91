/*
 * Names cache files by the URI's decimal String hash code, so URIs with colliding hashes share one
 * name.
 */
package com.renvozo.smartcamera.gallery.cache.disc.naming;

public class HashCodeFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        return String.valueOf(imageUri.hashCode());
    }

}
