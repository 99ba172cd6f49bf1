/*
 * Slides a menu container up into place from one own-height below it, over a duration in
 * milliseconds given by the caller. The second variant also makes a transport image visible.
 */
package mx.talvemex.TaxiGtoUsuario;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Animacion {
    public static void animarMenu(LinearLayout linearContenedor, int timepoAnimacion) {
        AnimationSet set = new AnimationSet(true);
        // X stays at zero while Y goes from 1.0 to 0.0 of the view's own height, so the container
        // starts shifted down by its full height and ends at its laid-out position.
        Animation animacion = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animacion.setDuration(timepoAnimacion);
        set.addAnimation(animacion);

        // Set as the layout animation too, so the children animate on the next layout, each
        // starting a quarter of the animation's duration after the previous one.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        linearContenedor.setLayoutAnimation(controller);
        linearContenedor.startAnimation(animacion);
    }

    public static void animarMenu2(LinearLayout linearContenedor, int timepoAnimacion, final ImageView imagenTransporte) {
        AnimationSet set = new AnimationSet(true);
        Animation animacion = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animacion.setDuration(timepoAnimacion);
        set.addAnimation(animacion);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        linearContenedor.setLayoutAnimation(controller);
        linearContenedor.startAnimation(animacion);

        // post queues the change on the view's message queue, so the image appears on a following
        // UI-loop pass, not when the slide finishes.
        linearContenedor.post(new Runnable() {
            @Override
            public void run() {
                imagenTransporte.setVisibility(View.VISIBLE);
            }
        });
    }
}
