/*
 * Renders a drawing's strokes offscreen, frame by frame, and encodes them as an animated GIF
 * through Giffle or as an H.264 MP4 through jcodec. exportDrawing loads strokes into an inflated
 * DrawingView and optionally crops to the stroke bounds. fitToView then shrinks the frame to the
 * output limits and installs a ScaleMapper on the view, and settings.format picks the encoder.
 * Both encoders loop once per unit of total time and let an optional Playable stop the loop. Each
 * step maps the elapsed fraction through the view's interpolation to a position and draws it with
 * renderFrame. The view is shared mutable state, changed by translate, applyTransform and setPos
 * between these calls.
 */
package eli.dayosoft.com.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eli.dayosoft.com.messenger.R;
import eli.dayosoft.com.messenger.callbacks.Playable;
import eli.dayosoft.com.messenger.callbacks.UnitConverter;
import eli.dayosoft.com.messenger.view.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.RgbToYuv420p;
import org.jiggawatt.giffle.Giffle;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Exports a drawing as an animated GIF or an MP4 video.
 */

public class MediaExporter {

    /**
     * Option holder read by exportDrawing: width and height are the frame size unless autoCrop
     * replaces them, outWidth and outHeight bound the scaled output, padding goes on every side of
     * a crop, and frameCount times frameDuration is the total time.
     */
    public static class ExportSettings {
        public boolean autoCrop;
        public int width;
        public int height;
        public int frameDuration;
        public int frameCount;
        public int outWidth;
        public int outHeight;
        public boolean loop;
        /**
         * Passed only to the GIF path; the MP4 path ignores it.
         */
        public int rotation;
        public int drawMode = 2;
        public int padding;
        /**
         * 1 selects GIF and 2 selects MP4; any other value leaves only the empty file
         * exportDrawing creates.
         */
        public int format;
    }


    private static final String TAG = MediaExporter.class.getName();


    /**
     * Always paints white first, so a null bg with a white fillColor leaves it white.
     */
    public static void drawBackground(Canvas canvas, Bitmap bg, int fillColor, int bgWidth, int bgHeight) {

        if (canvas == null)
            return;
        int colorBg = Color.WHITE;

        Paint pb = new Paint();
        pb.setColor(colorBg);
        pb.setStyle(Paint.Style.FILL);

        canvas.drawRect(0, 0, bgWidth, bgHeight, pb);


        // The bitmap is drawn unscaled at the origin, so area it does not cover stays white and
        // fillColor is not used.
        if (bg != null) {
            canvas.drawBitmap(bg, 0, 0, null);
        } else {

            if (fillColor != Color.WHITE) {
                Paint p = new Paint();
                p.setColor(fillColor);
                p.setStyle(Paint.Style.FILL);

                canvas.drawRect(0, 0, bgWidth, bgHeight, p);
            }
        }
    }


    /**
     * UnitConverter with fixed factors: dpToPx multiplies by scaleX and pxToDp by scaleY;
     * fitToView passes one to the view's applyTransform.
     */
    static class ScaleMapper implements UnitConverter {
        float scaleX, scaleY;

        public ScaleMapper(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        @Override
        public float dpToPx(float dp) {
            return dp * scaleX;
        }

        @Override
        public float pxToDp(float px) {
            return px * scaleY;
        }
    }

    /**
     * Picks an output size keeping the frame's aspect ratio within the maxima, then scales the
     * view to it and redraws. The longer side takes its maximum, then a side still too big is
     * clamped; e.g. 400x300 into 300x100 gives 300x225, clamped to 133x100, with final scales
     * 0.3325 and 0.333. A square frame takes both maxima as they are.
     */
    public static Pair<Integer, Integer> fitToView(DrawingView view, int currentFrameWidth, int currentFrameHeight, int maxFrameWidth, int maxFrameHeight) {
        int w = -1;
        int h = -1;
        if (currentFrameHeight > currentFrameWidth) {
            h = maxFrameHeight;
            w = (int) ((float) currentFrameWidth / currentFrameHeight * h);
        } else if (currentFrameWidth > currentFrameHeight) {
            w = maxFrameWidth;
            h = (int) ((float) currentFrameHeight / currentFrameWidth * w);
        } else if (currentFrameHeight == currentFrameWidth) {
            w = maxFrameWidth;
            h = maxFrameHeight;
        }
        // These factors only drive the clamping; the final pair is recomputed from the clamped
        // size.
        float scaleX = 0, scaleY = 0;

        if (h > maxFrameHeight) {
            scaleY = (float) maxFrameHeight / (float) h;
            h = maxFrameHeight;
            w = (int) (w * scaleY);
        }

        if (w > maxFrameWidth) {
            scaleX = (float) maxFrameWidth / (float) w;
            w = maxFrameWidth;
            h = (int) (h * scaleX);
        }

        // Output over input per axis; 400x200 fitted into 300x300 becomes 300x150, so both are
        // 0.75.
        scaleX = w / (float) currentFrameWidth;
        scaleY = h / (float) currentFrameHeight;
        view.applyTransform(new ScaleMapper(scaleX, scaleY));
        view.invalidate();

        return new Pair<Integer, Integer>(Integer.valueOf(w), Integer.valueOf(h));
    }


    /**
     * Inflates the layout without attaching it, to get an offscreen DrawingView. It then loads the
     * strokes, crops, fits, rescales the background and encodes. An I/O error while encoding
     * reaches the caller.
     */
    public static void exportDrawing(final Activity activity,
                                     JSONArray json,
                                     final String background,
                                     int bgFillColor,
                                     final File output,
                                     final String secondary,
                                     Playable playable,
                                     ExportSettings settings) throws IOException {


        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.activity_main,
                activity.findViewById(android.R.id.content), false);

        final DrawingView view = dialogLayout.findViewById(R.id.drawing);

        // load drawing
        try {
            // If loadStrokes throws JSONException, the background, color and interpolation setup
            // after it is skipped too, and export still goes on.
            view.loadStrokes(json);
            view.setBackgroundImagePath(background, settings.drawMode);
            view.setBackgroundColor(bgFillColor);
            view.updateInterpolation(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Multiplied in int before widening to long; 10 frames of 100 give 1000.
        long totalAnimationTime = settings.frameCount * settings.frameDuration;

        // set exported clip duration
        if (playable != null) {
            playable.seekTo(totalAnimationTime);
        }

        // Opening and closing a stream creates the file or truncates it to zero length before any
        // encoder writes.
        new FileOutputStream(output).close();


        int frameWidth = settings.width;
        int frameHeight = settings.height;

        // auto crop drawing to contents
        if (settings.autoCrop) {
            // Bounds are truncated to int before subtracting; strokes spanning x 50 to 250 with
            // padding 10 give width 220.
            final int contentWidth = (int) view.getMaxEventX() - (int) view.getMinEventX();
            frameWidth = contentWidth + settings.padding * 2; // add border
            // The translate that follows puts the box's top-left corner at (padding, padding);
            // with minimum x 50 and padding 10 the strokes shift left by 40.
            frameHeight = (int) view.getMaxEventY() - (int) view.getMinEventY() + settings.padding * 2;

            // shift drawing to fit into cropped area
            view.translate(-view.getMinEventX() + settings.padding, -view.getMinEventY() + settings.padding);
        }

        // scale drawing to fit max export size
        final Pair<Integer, Integer> size = MediaExporter.fitToView(view, frameWidth, frameHeight, settings.outWidth, settings.outHeight);
        int newWidth = size.first;
        int newHeight = size.second;

        // Runs after fitToView so the background matches the final output size, not the crop size.
        view.rescaleBackgroundImage(settings.drawMode, newWidth, newHeight);
        long video_duration = totalAnimationTime;
        // Zero becomes 1 so the division below cannot divide by zero and the encoders still run
        // one loop step.
        if (video_duration == 0) video_duration = 1;
        // 10 frames over a total of 1000 give 10, which encodeGif divides by 10 into a delay of 1.
        int millisPerFrame = (int) ((settings.frameCount * 1000) / video_duration);

        if (settings.format == 1) {
            try {
                // qr is null here, so renderFrame draws no bottom bitmap and strokes get the full
                // height.
                MediaExporter.encodeGif(playable, null, view, video_duration, output.getCanonicalPath(), newWidth, newHeight, millisPerFrame, settings.rotation);
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }

        } else if (settings.format == 2) {
            // jcodec converts to YUV420 in 2x2 blocks, so it needs even sides.
            encodeVideo(output, null, playable, view, video_duration, newWidth & ~1, newHeight & ~1);
        }
    }

    /**
     * Draws into bitmap through a new Canvas: sets the view's position, fills white, pins bg to
     * the bottom-left and draws strokes in the area above it.
     */
    private static void renderFrame(Bitmap bitmap, Bitmap bg, DrawingView view, int canvasWidth, int canvasHeight, int frame) {
        view.setPos(frame);

        Paint pb = new Paint();
        pb.setColor(Color.WHITE);
        pb.setStyle(Paint.Style.FILL);

        final Canvas videoFrameCanvas = new Canvas(bitmap);
        videoFrameCanvas.drawRect(0, 0, canvasWidth, canvasHeight, pb);

        int leftImageBitmapHeight = 0;
        if (bg != null) {
            leftImageBitmapHeight = bg.getHeight();

            // A 100-pixel bg on a 400-pixel canvas starts at y 300, leaving strokes 300 pixels of
            // height.
            videoFrameCanvas.drawBitmap(bg, 0 /*Left margin*/, canvasHeight - leftImageBitmapHeight, null);
        }
        view.drawStrokes(videoFrameCanvas, 0, 0, canvasWidth, canvasHeight - leftImageBitmapHeight);
    }

    private static void encodeGif(final Playable playable,
                                  Bitmap qr,
                                  DrawingView view,
                                  long duration,
                                  String filename,
                                  int width,
                                  int height,
                                  int millisPerFrame,
                                  int rotation) {
        long startTime = SystemClock.uptimeMillis();

        Giffle giffle = new Giffle();

        int bg_bitdepth = 256;
        // A smaller speed value is passed when the view has a background image.
        int speed = (view.getBackgroundImage() != null) ? 10 : 30;
        // Integer division, so a value under 10 gives a delay of 0.
        int frame_delay = millisPerFrame / 10; // 100's of a second

        // Each frame's pixels are copied into the returned buffer before AddFrame.
        // A quarter turn swaps the sides of every frame, so the encoder is opened with them swapped.
        final Buffer buffer = giffle.Init(filename, rotation == 90 ? height : width, rotation == 90 ? width : height, bg_bitdepth, speed, frame_delay);
        Log.d(TAG, " total = " + duration + " frames buffer size " + buffer.capacity());

        Log.d(TAG, "new width = " + width + " new height = " + height);
        // One bitmap is reused for every frame and recycled only after the final frame.
        final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        boolean stopped = false;

        // A false return from drawFrame ends the loop and marks the export as stopped.
        for (int i = 0; i < duration; i++) {
            if (playable != null && !playable.drawFrame(i, duration + 1)) {
                // interrupted
                stopped = true;
                break;
            }

            // time runs from 0 to just under 1; interpolation 0.5 with 8 strokes gives position 4.
            // A result of 0 is raised to 1, so GIF positions start at 1 while video positions can
            // be 0.
            float time = (float) i / duration;
            float ip = view.getInterpolation(time);
            int catchup = (int) (ip * view.getStrokeCount());
            if (catchup == 0) {
                catchup = 1;
            }

            addGifFrame(bmp, buffer, qr, giffle, view,
                    width, height, catchup, rotation);
        }

        // A stopped Playable is restarted with play(); otherwise it is asked to draw the end
        // index, duration.
        if (playable != null) {
            if (stopped) {
                playable.play();
            } else {
                playable.drawFrame((int) duration, duration + 1);
            }
        }

        // render the final frame
        addGifFrame(bmp, buffer, qr, giffle, view,
                width, height, -1, rotation);

        // The frame at position -1 was added even after a stop; only then is the bitmap recycled
        // and the file finished by Close.
        bmp.recycle();
        giffle.Close();

        long endTime = SystemClock.uptimeMillis();
        Log.d(TAG, "Native GIF encoder time elapsed " + (endTime - startTime));
    }

    /**
     * Renders one frame, mirrors or rotates it if asked, copies its pixels into the Giffle buffer
     * and appends it.
     */
    private static void addGifFrame(Bitmap bitmap,
                                    Buffer buffer,
                                    Bitmap bg,
                                    Giffle giffle,
                                    DrawingView view,
                                    int bg_width,
                                    int bg_height,
                                    int position,
                                    int rotation) {
        final long startTime = SystemClock.uptimeMillis();
        // Rewinding makes each copy start at offset 0, overwriting the previous frame's pixels.
        buffer.rewind();

        renderFrame(bitmap, bg, view, bg_width, bg_height, position);

        final long t1 = SystemClock.uptimeMillis() - startTime;


        if (rotation != 0) {
            Matrix matrix = new Matrix();
            // 1 stands for Mirror, a flip of the left and right sides, not a turn of 1 degree.
            if (rotation == 1) {
                matrix.postScale(-1, 1);
            } else {
                matrix.postRotate(rotation);
            }
            // With the matrix, createBitmap returns a new bitmap in the transformed shape, so a
            // 90-degree turn swaps its sides to match the encoder; it is recycled once AddFrame
            // returns.
            Bitmap rotatedBitmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            rotatedBitmp.copyPixelsToBuffer(buffer);
            giffle.AddFrame();
            rotatedBitmp.recycle();
        } else {
            bitmap.copyPixelsToBuffer(buffer);
            giffle.AddFrame();
        }

        // Measured from the same start, so it includes the render time t1.
        long t2 = SystemClock.uptimeMillis() - startTime;

        Log.d(TAG, "render " + t1 + " encoding " + t2);

    }

    /**
     * Renders into picture, converts it via toFrame to RGB and then to YUV420 in dst, and encodes
     * that.
     */
    private static void addVideoFrame(DrawingView view,
                                      Bitmap bg,
                                      int width,
                                      int height,
                                      H264Encoder encoder,
                                      FramesMP4MuxerTrack myTrack,
                                      List<ByteBuffer> spsList,
                                      List<ByteBuffer> ppsList,
                                      RgbToYuv420p color,
                                      Picture dst,
                                      ByteBuffer result,
                                      Bitmap picture,
                                      Canvas canvas,
                                      int i,
                                      int position) throws IOException {
        renderFrame(picture, bg, view, width, height, position);

        color.transform(toFrame(picture), dst);
        result = encoder.encodeFrame(dst, result);

        // wipePS refills the emptied lists by moving this frame's SPS and PPS units out of the
        // stream, and encodeMOVPacket rewrites the frame in MP4 length-prefixed form. After the
        // last frame the lists hold its sets for the sample entry.
        spsList.clear();
        ppsList.clear();
        H264Utils.wipePS(result, spsList, ppsList);
        H264Utils.encodeMOVPacket(result);

        // i serves as presentation time, frame number and media time, and every packet is flagged
        // as a key frame.
        myTrack.addFrame(new MP4Packet(result, i, 12L, 1L, i, true, null, i, 0));
    }

    /**
     * Writes one MP4 video track, runs the same frame loop as encodeGif, then adds the sample
     * entry and writes the header.
     */
    private static void encodeVideo(File filename,
                                    Bitmap qr,
                                    Playable playable,
                                    DrawingView view,
                                    long videoDuration,
                                    int width,
                                    int height) throws IOException {
        final SeekableByteChannel out = NIOUtils.writableFileChannel(filename);
        H264Encoder encoder = new H264Encoder();
        Brand format = Brand.MP4;

        try {
            final MP4Muxer muxer = new MP4Muxer(out, format);
            final FramesMP4MuxerTrack myTrack = muxer.addTrack(TrackType.VIDEO, 25);

            final List<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
            final List<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();

            // dst, result, bmp and canvas are allocated once and reused for every frame.
            RgbToYuv420p color = new RgbToYuv420p(0, 0);
            Picture dst = Picture.create(width, height, ColorSpace.YUV420);
            ByteBuffer result = ByteBuffer.allocate(12441600);

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            boolean stopped = false;
            for (int i = 0; i < videoDuration; i++) {
                if (playable != null && !playable.drawFrame(i, videoDuration + 1)) {
                    // interrupted
                    stopped = true;
                    break;
                }
                float time = (float) i / videoDuration;
                float ip = view.getInterpolation(time);
                int catchup = (int) (ip * view.getStrokeCount());
                // Only exactly -1 is changed; the closing frame below passes -1.
                if (catchup == -1) {
                    catchup = 0;
                }
                addVideoFrame(view, qr, width, height, encoder, myTrack, spsList, ppsList, color, dst, result, bmp, canvas, i, catchup);
            }

            if (playable != null) {
                if (stopped) {
                    playable.play();
                } else {
                    playable.drawFrame((int) videoDuration, videoDuration + 1);
                }
            }

            // render the final frame
            addVideoFrame(view, qr, width, height, encoder, myTrack, spsList, ppsList, color, dst, result, bmp, canvas, (int) videoDuration, -1);

            bmp.recycle();
            // Built from the last frame's SPS and PPS, and added before writeHeader, which writes
            // the track metadata.
            myTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 0));
            muxer.writeHeader();
            NIOUtils.closeQuietly(out);
        } catch (IOException e) {
            e.printStackTrace();
            NIOUtils.closeQuietly(out);
            throw e;
        }

    }

    /**
     * Allocates a new RGB Picture the bitmap's size per call, so every video frame gets a fresh
     * one.
     */
    public static Picture toFrame(Bitmap bitmap) {
        final Picture frame = Picture.create(bitmap.getWidth(), bitmap.getHeight(),
                ColorSpace.RGB);
        copyPixelsToFrame(bitmap, frame);
        return frame;
    }


    /**
     * Reads all pixels at once, then writes R, G and B as separate ints into plane 0, dropping
     * alpha; n moves by 3 per pixel while p moves by 1. 0xFF336699 gives 51, 102, 153.
     */
    public static void copyPixelsToFrame(Bitmap argb, Picture out) {
        int n = 0;
        int[] plane = out.getPlaneData(0);
        int p = 0;
        int[] pixels = new int[argb.getWidth() * argb.getHeight()];
        argb.getPixels(pixels, 0, argb.getWidth(), 0, 0, argb.getWidth(), argb.getHeight());
        for (int i = 0; i < argb.getHeight(); ++i) {
            for (int j = 0; j < argb.getWidth(); ++j, p++) {
                int t = pixels[p];
                int r = (t >> 16) & 0xff;
                int g = (t >> 8) & 0xff;
                int b = (t >> 0) & 0xff;
                plane[n] = r;
                plane[n + 1] = g;
                plane[n + 2] = b;
                n += 3;
            }
        }
    }


}
