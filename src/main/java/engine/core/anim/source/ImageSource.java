/*
 * Lets an animation ask which image pack serves a part, given a group number and an item number.
 */
package engine.core.anim.source;

import engine.core.res.ImagePack;

/**
 * Names the image pack that an animation part draws from.
 */
public interface ImageSource {

    ImagePack getImageFor(int group, int item);
}
