package scanner.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatro.activity.BaseActivity;

import app.resources.IdRes2;

/**
 * The tipping ("打赏") page that the "me" tab opens: the tipping icon and a line of thanks.
 */
public class UserGratuityActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(this);
        icon.setImageResource(IdRes2.icGratuity);
        TextView text = new TextView(this);
        text.setText("感谢您的支持");
        layout.addView(icon);
        layout.addView(text);
        setContentView(layout);
        setTitle("打赏");
    }
}
