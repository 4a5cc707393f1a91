/*
 * Turns an image URI into the file name under which a disk cache stores it.
 */
package com.renvozo.smartcamera.gallery.cache.disc.naming;

public interface FileNameGenerator {

    String generate(String imageUri);

}
