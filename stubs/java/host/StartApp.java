/*
 * The start command (see README): runs the app in Robolectric as a phone's launcher does, against
 * the stand-in blog API on a free loopback port: SplashActivity from the launcher intent, every
 * service and activity that the app starts run by the Device, until MainActivity shows; then
 * prints the home screen's tab titles and post titles.
 */
package host;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.cybeto.blog.R;
import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.app.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import blogapi.BlogApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BlogApiServer server = new BlogApiServer().start();
        System.setProperty("blog.api.url", server.getApiUrl());
        try {
            Device device = new Device();
            device.launch();
            final MainActivity main = device.runUntilShown(MainActivity.class);
            device.runUntil(new Device.Condition() {
                @Override
                public boolean met() {
                    RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
                    return list != null && list.getChildCount() > 1;
                }
            });

            TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
            StringBuilder out = new StringBuilder("\nHome screen tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                out.append(i == 0 ? " " : " | ").append(tabs.getTabAt(i).getText());
            }
            out.append("\nTab \"").append(tabs.getTabAt(((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem()).getText()).append("\":\n");
            ViewPager slider = (ViewPager) main.findViewById(R.id.view_pager);
            // Robolectric's ViewAnimator keeps its own displayed child: each text a TextSwitcher is given lands in its second child
            out.append("  slider (").append(slider.getAdapter().getCount()).append(" posts): ")
                    .append(((TextView) ((TextSwitcher) main.findViewById(R.id.slider_post_tile)).getChildAt(1)).getText()).append('\n');
            RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
            for (int i = 0; i < list.getChildCount(); i++) {
                View title = list.getChildAt(i).findViewById(R.id.title);
                if (title != null) {
                    out.append("  ").append(((TextView) title).getText()).append(" - ")
                            .append(((TextView) ((ViewGroup) title.getParent()).findViewById(R.id.author)).getText()).append('\n');
                }
            }
            System.out.println(out);
            MyApplication.getInstance().stopSync();
        } finally {
            server.stop();
        }
    }
}
