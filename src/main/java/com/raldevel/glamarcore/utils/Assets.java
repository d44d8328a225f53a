/*
 * Builds fixed lists of remote image assets for each makeup category, plus one file asset, by
 * joining a base path with a category folder and a file name. Each initialize method creates a new
 * ArrayList on every call, so a caller may change its list without affecting later calls. Most
 * colour categories list each name twice, first under the colour base and then in the same order
 * under the asset base. Hair uses only the colour base and nails only the asset base. Nothing here
 * downloads; it only builds Asset descriptions.
 */
package com.raldevel.glamarcore.utils;

import java.util.ArrayList;

public class Assets {

    /**
     * Base path for the brand's own asset images; the lips, blush, kajal, eyeliner, eye shadow and
     * nail lists use it.
     */
    private static final String ASSET_PATH = "https://assets.example/bucket/brand_test/assets/";
    /**
     * Base path for plain colour swatches; every category except nails uses it, and hair uses only
     * this one.
     */
    private static final String COLOR_PATH = "https://assets.example/bucket/colors/";


    /**
     * Returns 10 image assets: five lip colours under the colour path, then the same five in the
     * same order under the asset path. So index i and i+5 share a file name, and indices 0 and 5
     * are both brown.png.
     */
    public static ArrayList<Asset> initializeLipsAssets() {
        ArrayList<Asset> lipsAssets = new ArrayList<>();

        lipsAssets.add(new Asset(COLOR_PATH + "lips/brown.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(COLOR_PATH + "lips/darkpink.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(COLOR_PATH + "lips/glitter.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(COLOR_PATH + "lips/golden.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(COLOR_PATH + "lips/pink.png", Asset.Type.IMAGE));

        lipsAssets.add(new Asset(ASSET_PATH + "lips/brown.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(ASSET_PATH + "lips/darkpink.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(ASSET_PATH + "lips/glitter.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(ASSET_PATH + "lips/golden.png", Asset.Type.IMAGE));
        lipsAssets.add(new Asset(ASSET_PATH + "lips/pink.png", Asset.Type.IMAGE));

        return lipsAssets;
    }

    /**
     * Same layout as the lips list: indices 0 to 4 come from the colour path, and 5 to 9 repeat
     * those names from the asset path.
     */
    public static ArrayList<Asset> initializeBlushAssets() {
        ArrayList<Asset> blushAssets = new ArrayList<>();
        blushAssets.add(new Asset(COLOR_PATH + "blush/lightpink.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(COLOR_PATH + "blush/maroon.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(COLOR_PATH + "blush/peach.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(COLOR_PATH + "blush/skin.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(COLOR_PATH + "blush/pink.png", Asset.Type.IMAGE));

        blushAssets.add(new Asset(ASSET_PATH + "blush/lightpink.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(ASSET_PATH + "blush/maroon.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(ASSET_PATH + "blush/peach.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(ASSET_PATH + "blush/skin.png", Asset.Type.IMAGE));
        blushAssets.add(new Asset(ASSET_PATH + "blush/pink.png", Asset.Type.IMAGE));
        return blushAssets;
    }

    /**
     * Six colours per base path make 12 assets; index i and i+6 share a name, so 3 and 9 are both
     * darkgreen.png.
     */
    public static ArrayList<Asset> initializeKajalAssets() {
        ArrayList<Asset> kajalAssets = new ArrayList<>();
        kajalAssets.add(new Asset(COLOR_PATH + "kajal/black.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(COLOR_PATH + "kajal/brown.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(COLOR_PATH + "kajal/blue.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(COLOR_PATH + "kajal/darkgreen.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(COLOR_PATH + "kajal/skyblue.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(COLOR_PATH + "kajal/purple.png", Asset.Type.IMAGE));

        kajalAssets.add(new Asset(ASSET_PATH + "kajal/black.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(ASSET_PATH + "kajal/brown.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(ASSET_PATH + "kajal/blue.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(ASSET_PATH + "kajal/darkgreen.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(ASSET_PATH + "kajal/skyblue.png", Asset.Type.IMAGE));
        kajalAssets.add(new Asset(ASSET_PATH + "kajal/purple.png", Asset.Type.IMAGE));

        return kajalAssets;
    }

    /**
     * Ten assets in the paired layout, with five names per base path under eye_liner.
     */
    public static ArrayList<Asset> initializeEyelinerAssets() {
        ArrayList<Asset> eyelinerAssets = new ArrayList<>();
        eyelinerAssets.add(new Asset(COLOR_PATH + "eye_liner/brown.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(COLOR_PATH + "eye_liner/green.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(COLOR_PATH + "eye_liner/maroon.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(COLOR_PATH + "eye_liner/purple.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(COLOR_PATH + "eye_liner/skyblue.png", Asset.Type.IMAGE));

        eyelinerAssets.add(new Asset(ASSET_PATH + "eye_liner/brown.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(ASSET_PATH + "eye_liner/green.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(ASSET_PATH + "eye_liner/maroon.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(ASSET_PATH + "eye_liner/purple.png", Asset.Type.IMAGE));
        eyelinerAssets.add(new Asset(ASSET_PATH + "eye_liner/skyblue.png", Asset.Type.IMAGE));

        return eyelinerAssets;
    }

    /**
     * Ten assets under eye_shadow, paired the same way, with pink last in each half.
     */
    public static ArrayList<Asset> initializeEyeShadowAssets() {
        ArrayList<Asset> eyeShadowAssets = new ArrayList<>();
        eyeShadowAssets.add(new Asset(COLOR_PATH + "eye_shadow/purple.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(COLOR_PATH + "eye_shadow/red.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(COLOR_PATH + "eye_shadow/skyblue.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(COLOR_PATH + "eye_shadow/violetblue.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(COLOR_PATH + "eye_shadow/pink.png", Asset.Type.IMAGE));

        eyeShadowAssets.add(new Asset(ASSET_PATH + "eye_shadow/purple.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(ASSET_PATH + "eye_shadow/red.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(ASSET_PATH + "eye_shadow/skyblue.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(ASSET_PATH + "eye_shadow/violetblue.png", Asset.Type.IMAGE));
        eyeShadowAssets.add(new Asset(ASSET_PATH + "eye_shadow/pink.png", Asset.Type.IMAGE));

        return eyeShadowAssets;
    }

    /**
     * Only five colour-path images; unlike the other colour categories, there is no asset-path
     * half.
     */
    public static ArrayList<Asset> initializeHairAssets() {
        ArrayList<Asset> hairAssets = new ArrayList<>();
        hairAssets.add(new Asset(COLOR_PATH + "hair/brown.png", Asset.Type.IMAGE));
        hairAssets.add(new Asset(COLOR_PATH + "hair/orange.png", Asset.Type.IMAGE));
        hairAssets.add(new Asset(COLOR_PATH + "hair/purple.png", Asset.Type.IMAGE));
        hairAssets.add(new Asset(COLOR_PATH + "hair/red.png", Asset.Type.IMAGE));
        hairAssets.add(new Asset(COLOR_PATH + "hair/pink.png", Asset.Type.IMAGE));
        return hairAssets;
    }

    /**
     * Fourteen images: a PNG at index 0 followed by 13 JPEG textures, numbered so that texture N
     * sits at index N.
     */
    public static ArrayList<Asset> initializeNailAssets() {
        ArrayList<Asset> nailAssets = new ArrayList<>();
        nailAssets.add(new Asset(ASSET_PATH + "nail/ic_nofilter.png", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture1.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture2.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture3.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture4.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture5.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture6.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture7.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture8.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture9.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture10.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture11.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture12.jpg", Asset.Type.IMAGE));
        nailAssets.add(new Asset(ASSET_PATH + "nail/texture13.jpg", Asset.Type.IMAGE));

        return nailAssets;
    }

    /**
     * One FILE asset built with the three-argument constructor, so it carries a file name and a
     * suffix as well as its URL.
     */
    public static ArrayList<Asset> initializeFileAssets() {
        ArrayList<Asset> fileAssets = new ArrayList<>();
        fileAssets.add(new Asset("https://assets.example/bucket/NEModel", "abc", ""));
        return fileAssets;
    }
}
