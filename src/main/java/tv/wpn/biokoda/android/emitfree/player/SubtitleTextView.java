package tv.wpn.biokoda.android.emitfree.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can draw an outline behind its text. Outlines are on unless the "outline"
 * attribute is false.
 */
public class SubtitleTextView extends TextView {

	  private boolean outlineEnabled = true;
	  /**
	   * Shared by all instances. It is used only as the paint for the outline layer.
	   */
	  private static final Paint paint;

	  public SubtitleTextView(final Context context, final AttributeSet attrs) {
	    super(context, attrs);
	    loadAttributes(attrs);
	  }

	  public SubtitleTextView(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
	    loadAttributes(attrs);
	  }

	  private void drawOffset(final Canvas canvas, final int x, final int y) {
	    canvas.translate(x, y);
	    super.draw(canvas);
	  }

	  private void loadAttributes(final AttributeSet attrs) {

	    // process input attributes
	    if (attrs != null) {
	      outlineEnabled = attrs.getAttributeBooleanValue(null, "outline", true);
	    }

	    // disable drawing cache if outlines are enabled
	    if (outlineEnabled) {
	      // The outline is drawn fresh in draw(), so the cached bitmap is not used.
	      setDrawingCacheEnabled(false);
	    }

	    if (attrs != null) {
	      final String typefaceSrc = attrs.getAttributeValue(null, "typeface");
	      if (typefaceSrc != null) {
	        setTypeface(Typeface.createFromAsset(getContext().getAssets(), typefaceSrc));
	      }
	    }
	  }

	  @Override
	  public void draw(final Canvas canvas) {

	    if (outlineEnabled) {

	      // draw the offset copies of the text into a separate layer
	      // that is composited with the DST_OUT paint to form the outline

	      canvas.saveLayer(null, paint, 13);

	      // draw text 4 times
	      drawOffset(canvas, -2, -2);
	      // The translations add up, so the copies land at (-2,-2), (2,-2), (2,2) and (-2,2)
	      // around the text.
	      drawOffset(canvas, 4, 0);
	      drawOffset(canvas, 0, 4);
	      drawOffset(canvas, -4, 0);

	      // Popping the layer also undoes the translations, so the real text below is drawn at the
	      // origin.
	      canvas.restore();
	    }

	    // draw actual (top) text
	    super.draw(canvas);
	  }

	  static {
	    paint = new Paint();
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	  }
}
