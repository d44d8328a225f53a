/*
 * Stand-in for the app's native library "native-lib" (the face makeup renderer and the nail-art
 * compositor): plain C that computes its results from its inputs, so the app's code can run.
 * Not the real library. Pixels are read and written through the Java Bitmap and Mat methods
 * (there is no libjnigraphics on this host).
 *
 * AugmentFace: the output bitmap becomes the frame (back), scaled to the output's size, then
 * every mesh triangle (three point indices per entry of the mesh arrays; entries with all three
 * indices 0 are unused) is filled over it between the face points at those indices, scaled from
 * the frame's size (width x height) to the output's size. The fill colour is (red, green, blue) at
 * alpha opacity; when that colour is 0, 0, 0 (eyeliner, eyeshadow, kajal) it is the asset
 * picture's colour, averaged over the triangle's three reference points in asset space, at
 * opacity times the asset's alpha there. Overlapping triangles are laid one over another. The
 * makeup index and the previous-frame hint are not needed by this plain renderer. An immutable
 * output bitmap cannot be written through Java calls and is left as it is.
 *
 * NailPointDetection: the four numbers are Mat stand-in addresses. The placeholder Mat becomes
 * the camera picture with the nail texture's pixels wherever the mask pixel is marked (mostly red
 * and at least half opaque: red >= 128, green and blue < 128, alpha >= 128), and the camera
 * picture everywhere else, at the camera picture's size.
 */
#include <jni.h>
#include <stdlib.h>

#define ALPHA(c) (((unsigned int) (c) >> 24) & 0xFF)
#define RED(c) (((unsigned int) (c) >> 16) & 0xFF)
#define GREEN(c) (((unsigned int) (c) >> 8) & 0xFF)
#define BLUE(c) ((unsigned int) (c) & 0xFF)
#define ARGB(a, r, g, b) ((jint) (((unsigned int) (a) << 24) | ((unsigned int) (r) << 16) \
        | ((unsigned int) (g) << 8) | (unsigned int) (b)))

/* Lays colour (unpremultiplied ARGB) over *dst (unpremultiplied ARGB). */
static void blend(jint *dst, unsigned int a, unsigned int r, unsigned int g, unsigned int b) {
    float sa = a / 255.0f;
    float da = ALPHA(*dst) / 255.0f;
    float oa = sa + da * (1.0f - sa);
    if (oa <= 0.0f) {
        *dst = 0;
        return;
    }
    float dw = da * (1.0f - sa);
    unsigned int or_ = (unsigned int) ((r * sa + RED(*dst) * dw) / oa + 0.5f);
    unsigned int og = (unsigned int) ((g * sa + GREEN(*dst) * dw) / oa + 0.5f);
    unsigned int ob = (unsigned int) ((b * sa + BLUE(*dst) * dw) / oa + 0.5f);
    *dst = ARGB((unsigned int) (oa * 255.0f + 0.5f), or_, og, ob);
}

static float edge(float ax, float ay, float bx, float by, float px, float py) {
    return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
}

/* Fills the triangle into out (w x h) by pixel centres. */
static void fillTriangle(jint *out, int w, int h, float x0, float y0, float x1, float y1,
                         float x2, float y2, unsigned int a, unsigned int r, unsigned int g,
                         unsigned int b) {
    float area = edge(x0, y0, x1, y1, x2, y2);
    if (area == 0.0f || a == 0) {
        return;
    }
    float minX = x0 < x1 ? (x0 < x2 ? x0 : x2) : (x1 < x2 ? x1 : x2);
    float maxX = x0 > x1 ? (x0 > x2 ? x0 : x2) : (x1 > x2 ? x1 : x2);
    float minY = y0 < y1 ? (y0 < y2 ? y0 : y2) : (y1 < y2 ? y1 : y2);
    float maxY = y0 > y1 ? (y0 > y2 ? y0 : y2) : (y1 > y2 ? y1 : y2);
    int startX = minX < 0 ? 0 : (int) minX;
    int endX = maxX >= w ? w - 1 : (int) maxX;
    int startY = minY < 0 ? 0 : (int) minY;
    int endY = maxY >= h ? h - 1 : (int) maxY;
    for (int y = startY; y <= endY; y++) {
        for (int x = startX; x <= endX; x++) {
            float px = x + 0.5f;
            float py = y + 0.5f;
            float e0 = edge(x1, y1, x2, y2, px, py);
            float e1 = edge(x2, y2, x0, y0, px, py);
            float e2 = edge(x0, y0, x1, y1, px, py);
            if (area < 0) {
                e0 = -e0;
                e1 = -e1;
                e2 = -e2;
            }
            if (e0 >= 0 && e1 >= 0 && e2 >= 0) {
                blend(&out[y * w + x], a, r, g, b);
            }
        }
    }
}

JNIEXPORT void JNICALL
Java_com_raldevel_artoolkit_java_facedetection_MakeUpProcessor_AugmentFace(
        JNIEnv *env, jobject thiz, jobject back, jintArray lipAssetCordinateX,
        jintArray lipAssetCordinateY, jintArray meshCordinateX, jintArray meshCordinateY,
        jintArray meshCordinateZ, jfloatArray transPointX, jfloatArray transPointY,
        jobject pixels, jint width, jint height, jint redPixel, jint greenPixel,
        jint bluePixel, jint addingValue, jobject blushAsset, jfloat makeupOpacity,
        jint isPrevious) {
    jclass bitmapClass = (*env)->GetObjectClass(env, pixels);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID isMutable = (*env)->GetMethodID(env, bitmapClass, "isMutable", "()Z");
    jmethodID getPixel = (*env)->GetMethodID(env, bitmapClass, "getPixel", "(II)I");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (!(*env)->CallBooleanMethod(env, pixels, isMutable)) {
        return;
    }
    int outW = (*env)->CallIntMethod(env, pixels, getWidth);
    int outH = (*env)->CallIntMethod(env, pixels, getHeight);
    if (outW <= 0 || outH <= 0) {
        return;
    }
    jint *out = calloc((size_t) outW * outH, sizeof(jint));
    if (out == NULL) {
        return;
    }
    /* The frame, taken by nearest pixel, is what the makeup is laid over. */
    int backW = (*env)->CallIntMethod(env, back, getWidth);
    int backH = (*env)->CallIntMethod(env, back, getHeight);
    jintArray backArray = backW > 0 && backH > 0 ? (*env)->NewIntArray(env, backW * backH) : NULL;
    if (backArray != NULL) {
        jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
        (*env)->CallVoidMethod(env, back, getPixels, backArray, 0, backW, 0, 0, backW, backH);
        jint *backPixels = (*env)->GetIntArrayElements(env, backArray, NULL);
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                out[y * outW + x] = backPixels[(y * backH / outH) * backW + x * backW / outW];
            }
        }
        (*env)->ReleaseIntArrayElements(env, backArray, backPixels, JNI_ABORT);
        (*env)->DeleteLocalRef(env, backArray);
    }

    float opacity = makeupOpacity < 0 ? 0 : (makeupOpacity > 1 ? 1 : makeupOpacity);
    float scaleX = width > 0 ? (float) outW / width : 1.0f;
    float scaleY = height > 0 ? (float) outH / height : 1.0f;
    int useAsset = redPixel == 0 && greenPixel == 0 && bluePixel == 0;
    int assetW = 0, assetH = 0;
    if (useAsset && blushAsset != NULL) {
        assetW = (*env)->CallIntMethod(env, blushAsset, getWidth);
        assetH = (*env)->CallIntMethod(env, blushAsset, getHeight);
    }

    jsize points = (*env)->GetArrayLength(env, transPointX);
    jsize pointsY = (*env)->GetArrayLength(env, transPointY);
    if (pointsY < points) {
        points = pointsY;
    }
    jsize refs = (*env)->GetArrayLength(env, lipAssetCordinateX);
    jsize refsY = (*env)->GetArrayLength(env, lipAssetCordinateY);
    if (refsY < refs) {
        refs = refsY;
    }
    jsize triangles = (*env)->GetArrayLength(env, meshCordinateX);
    jsize trianglesY = (*env)->GetArrayLength(env, meshCordinateY);
    jsize trianglesZ = (*env)->GetArrayLength(env, meshCordinateZ);
    if (trianglesY < triangles) {
        triangles = trianglesY;
    }
    if (trianglesZ < triangles) {
        triangles = trianglesZ;
    }

    jfloat *px = (*env)->GetFloatArrayElements(env, transPointX, NULL);
    jfloat *py = (*env)->GetFloatArrayElements(env, transPointY, NULL);
    jint *refX = (*env)->GetIntArrayElements(env, lipAssetCordinateX, NULL);
    jint *refY = (*env)->GetIntArrayElements(env, lipAssetCordinateY, NULL);
    jint *meshA = (*env)->GetIntArrayElements(env, meshCordinateX, NULL);
    jint *meshB = (*env)->GetIntArrayElements(env, meshCordinateY, NULL);
    jint *meshC = (*env)->GetIntArrayElements(env, meshCordinateZ, NULL);

    for (jsize t = 0; t < triangles; t++) {
        int v[3] = {meshA[t], meshB[t], meshC[t]};
        if (v[0] == 0 && v[1] == 0 && v[2] == 0) {
            continue;
        }
        if (v[0] < 0 || v[0] >= points || v[1] < 0 || v[1] >= points
                || v[2] < 0 || v[2] >= points) {
            continue;
        }
        unsigned int a, r, g, b;
        if (useAsset) {
            if (assetW <= 0 || assetH <= 0
                    || v[0] >= refs || v[1] >= refs || v[2] >= refs) {
                continue;
            }
            /* The asset's colour at the three reference points, weighted by its alpha. */
            float sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int k = 0; k < 3; k++) {
                int ax = refX[v[k]] < 0 ? 0 : (refX[v[k]] >= assetW ? assetW - 1 : refX[v[k]]);
                int ay = refY[v[k]] < 0 ? 0 : (refY[v[k]] >= assetH ? assetH - 1 : refY[v[k]]);
                jint c = (*env)->CallIntMethod(env, blushAsset, getPixel, ax, ay);
                if ((*env)->ExceptionCheck(env)) {
                    goto done;
                }
                sumA += ALPHA(c);
                sumR += RED(c) * (float) ALPHA(c);
                sumG += GREEN(c) * (float) ALPHA(c);
                sumB += BLUE(c) * (float) ALPHA(c);
            }
            if (sumA <= 0) {
                continue;
            }
            r = (unsigned int) (sumR / sumA + 0.5f);
            g = (unsigned int) (sumG / sumA + 0.5f);
            b = (unsigned int) (sumB / sumA + 0.5f);
            a = (unsigned int) (opacity * (sumA / 3.0f) + 0.5f);
        } else {
            r = (unsigned int) redPixel & 0xFF;
            g = (unsigned int) greenPixel & 0xFF;
            b = (unsigned int) bluePixel & 0xFF;
            a = (unsigned int) (opacity * 255.0f + 0.5f);
        }
        fillTriangle(out, outW, outH,
                     px[v[0]] * scaleX, py[v[0]] * scaleY,
                     px[v[1]] * scaleX, py[v[1]] * scaleY,
                     px[v[2]] * scaleX, py[v[2]] * scaleY, a, r, g, b);
    }

    jintArray result = (*env)->NewIntArray(env, outW * outH);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, outW * outH, out);
        (*env)->CallVoidMethod(env, pixels, setPixels, result, 0, outW, 0, 0, outW, outH);
        (*env)->DeleteLocalRef(env, result);
    }

done:
    (*env)->ReleaseFloatArrayElements(env, transPointX, px, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, transPointY, py, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, lipAssetCordinateX, refX, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, lipAssetCordinateY, refY, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, meshCordinateX, meshA, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, meshCordinateY, meshB, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, meshCordinateZ, meshC, JNI_ABORT);
    free(out);
}

/* A Mat stand-in's size and pixels, held while in use. */
typedef struct {
    jintArray array;
    jint *pixels;
    int rows;
    int cols;
} MatPixels;

static int readMat(JNIEnv *env, jobject mat, MatPixels *m) {
    jclass matClass = (*env)->GetObjectClass(env, mat);
    m->rows = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, matClass, "rows", "()I"));
    m->cols = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, matClass, "cols", "()I"));
    m->array = (*env)->CallObjectMethod(env, mat,
            (*env)->GetMethodID(env, matClass, "getPixels", "()[I"));
    if (m->array == NULL || (*env)->GetArrayLength(env, m->array) < m->rows * m->cols) {
        return 0;
    }
    m->pixels = (*env)->GetIntArrayElements(env, m->array, NULL);
    return m->pixels != NULL;
}

static void releaseMat(JNIEnv *env, MatPixels *m) {
    (*env)->ReleaseIntArrayElements(env, m->array, m->pixels, JNI_ABORT);
}

static int isMarked(jint c) {
    return ALPHA(c) >= 128 && RED(c) >= 128 && GREEN(c) < 128 && BLUE(c) < 128;
}

JNIEXPORT void JNICALL
Java_com_raldevel_artoolkit_java_facedetection_MakeUpProcessor_NailPointDetection(
        JNIEnv *env, jobject thiz, jlong currentBitmap, jlong coordinateBitmap,
        jlong assetImage, jlong placeHolderBitmap) {
    jclass matClass = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (matClass == NULL) {
        return;
    }
    jmethodID fromAddress = (*env)->GetStaticMethodID(env, matClass, "fromNativeObjAddr",
            "(J)Lorg/opencv/core/Mat;");
    jobject current = (*env)->CallStaticObjectMethod(env, matClass, fromAddress, currentBitmap);
    jobject mask = (*env)->CallStaticObjectMethod(env, matClass, fromAddress, coordinateBitmap);
    jobject asset = (*env)->CallStaticObjectMethod(env, matClass, fromAddress, assetImage);
    jobject placeHolder = (*env)->CallStaticObjectMethod(env, matClass, fromAddress,
            placeHolderBitmap);
    if (current == NULL || mask == NULL || asset == NULL || placeHolder == NULL) {
        return;
    }

    MatPixels cam, marks, texture;
    if (!readMat(env, current, &cam)) {
        return;
    }
    if (!readMat(env, mask, &marks)) {
        releaseMat(env, &cam);
        return;
    }
    if (!readMat(env, asset, &texture)) {
        releaseMat(env, &marks);
        releaseMat(env, &cam);
        return;
    }

    int count = cam.rows * cam.cols;
    jint *out = malloc((size_t) (count > 0 ? count : 1) * sizeof(jint));
    if (out != NULL) {
        for (int y = 0; y < cam.rows; y++) {
            for (int x = 0; x < cam.cols; x++) {
                jint pixel = cam.pixels[y * cam.cols + x];
                if (y < marks.rows && x < marks.cols && y < texture.rows && x < texture.cols
                        && isMarked(marks.pixels[y * marks.cols + x])) {
                    pixel = texture.pixels[y * texture.cols + x];
                }
                out[y * cam.cols + x] = pixel;
            }
        }
    }
    releaseMat(env, &texture);
    releaseMat(env, &marks);
    releaseMat(env, &cam);
    if (out == NULL) {
        return;
    }

    jintArray result = (*env)->NewIntArray(env, count);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, count, out);
        (*env)->CallVoidMethod(env, placeHolder,
                (*env)->GetMethodID(env, matClass, "setPixels", "(II[I)V"),
                cam.rows, cam.cols, result);
    }
    free(out);
}
