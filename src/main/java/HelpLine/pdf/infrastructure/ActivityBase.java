/*
 * Base activity that passes models between activities through the static ObjectCache. A caller
 * pushes a model and puts its index in the intent extra "ActivityBase_Model". The started activity
 * reads that index in onCreate and fetches the model before super.onCreate runs. As an IContext,
 * it lets view models write values into views and read text back by element id. setDataContext
 * builds and connects a view model by class.
 */
package HelpLine.pdf.infrastructure;

import HelpLine.pdf.generic.KeyValuePair;
import HelpLine.pdf.infrastructure.generic.IContext;
import HelpLine.pdf.infrastructure.generic.ObjectCache;
import HelpLine.pdf.infrastructure.models.ModelBase;
import HelpLine.pdf.view.viewmodels.ViewModelBase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;

@SuppressWarnings("Annotator")
public class ActivityBase extends Activity implements IContext {

    /**
     * View model created by setDataContext; null until that succeeds.
     */
    private ViewModelBase dataContext;
    /**
     * Stays null when no index extra was sent or when the app is reported as killed.
     */
    private ModelBase model = null;
    /**
     * Last layout id given to setContentView and returned by getLayout; 0 before any call.
     */
    private int contentView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentView = layoutResID;
        StatusBarUtils.EnsureStatusBarColor(this);
        AppSwitchProtectionUtils.Protect(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // -1 means no model was passed; 0 is a valid index, the first object ever pushed.
        int modelGuid = (getIntent().getIntExtra("ActivityBase_Model", -1));
        if (modelGuid == -1) {
            super.onCreate(savedInstanceState);
            return;
        }
        // After the process was killed, the cached model lookup and beforeOnCreate are both
        // skipped.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
            super.onCreate(savedInstanceState);
            return;
        }
        model = ObjectCache.get(modelGuid);
        // Runs with the model already set but before super.onCreate, so subclasses can prepare
        // from it.
        beforeOnCreate();
        super.onCreate(savedInstanceState);
    }

    protected void beforeOnCreate() {
        
    }

    /**
     * Unchecked cast: if the caller's type does not match the view, a ClassCastException is thrown
     * at the caller.
     */
    public <T extends View> T withId(int id) {
        return (T) findViewById(id);
    }

    public <T extends Activity> Object start(Class<T> activity) {
        return start(null, activity);
    }

    /**
     * A null intent gets a fresh one with no index extra, so the result is null; otherwise it is
     * the object already cached under the intent's index, since startActivity returns without
     * waiting.
     */
    public <T extends Activity> Object start(Intent intent, Class<T> activity) {
        if (intent == null)
            intent = new Intent(this, activity);
        startActivity(intent);
        int modelGuid = intent.getIntExtra("ActivityBase_Model", -1);
        if (modelGuid == -1) return null;
        return ObjectCache.<Object>get(modelGuid);
    }

    public <T extends Activity> Object start(Class<T> activity, ModelBase model) {
        // Each call adds a new cache entry (e.g. with three objects cached, this gets index 3),
        // and ObjectCache has no way to remove it.
        int modelGuid = ObjectCache.push(model);
        Intent intent = new Intent(this, activity);
        intent.putExtra("ActivityBase_Model", modelGuid);
        startActivity(intent);
        // This reads back the index just stored, so the method returns the same model it pushed.
        int resultGuid = intent.getIntExtra("ActivityBase_Model", -1);
        if (resultGuid == -1) return null;
        return ObjectCache.<Object>get(resultGuid);
    }

    @Override
    public <T extends ModelBase> T getModel() {
        // Unchecked cast; the caller's chosen type must match the stored model.
        return this.model == null ? null : (T) this.model;
    }

    @Override
    public void applyViewValue(Object value, int elementId) {
        // A null value leaves the view unchanged.
        if (value == null) return;
        View element = withId(elementId);
        // Classes are compared exactly, so only String, Boolean, Integer, Float, KeyValuePair and
        // Date are written; other values are ignored, and Float 1.5f shows as "1.5".
        if (TextView.class.isAssignableFrom(element.getClass()) && value.getClass() == String.class)
            (((TextView) element)).setText((String) value);
        if (TextView.class.isAssignableFrom(element.getClass()) && value.getClass() == Boolean.class)
            (((TextView) element)).setText(value.toString());
        if (TextView.class.isAssignableFrom(element.getClass()) && value.getClass() == Integer.class)
            (((TextView) element)).setText(value.toString());
        if (TextView.class.isAssignableFrom(element.getClass()) && value.getClass() == Float.class)
            (((TextView) element)).setText(value.toString());
        // The pair's value, not its key, is shown.
        if (TextView.class.isAssignableFrom(element.getClass()) && value.getClass() == KeyValuePair.class)
            (((TextView) element)).setText(((KeyValuePair) value).getValue().toString());

        if (TextView.class.isAssignableFrom(element.getClass()) && value.getClass() == Date.class) {
            // Day-month-year with two-digit day and month, four-digit year and dashes, in English
            // locale.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            Date date = (Date) value;
            String reportDate = dateFormat.format(date);
            (((TextView) element)).setText(reportDate);
        }
    }

    @Override
    public int getLayout() {
        return contentView;
    }

    @Override
    public Object retrieveViewData(int elementId) {
        // Any TextView subclass yields its text as a String; a missing or non-text view yields
        // null.
        View element = withId(elementId);
        if (element == null) return null;
        if (TextView.class.isAssignableFrom(element.getClass()))
            return ((TextView) element).getText().toString();
        return null;
    }

    public ViewModelBase getDataContext() {
        return dataContext;
    }

    public <T> void setDataContext(Class<T> cls) {
        try {
            // Needs a public no-argument constructor; a class that is not a ViewModelBase throws
            // an uncaught ClassCastException.
            dataContext = (ViewModelBase) cls.newInstance();
            // The context is set before connect is called.
            dataContext.setViewModelContext(this);
            dataContext.connect();
        } catch (InstantiationException e) {
            // On reflection failure the trace is printed and dataContext keeps its earlier value.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


}
