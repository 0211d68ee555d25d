/*
 * Builds a form at runtime from a model class's public fields and copies the entered values back
 * into a model instance. Each field with a visible UIHint gets a DynamicView, chosen by class name
 * through reflection and kept in a map keyed by field name. getModelData later reads those views,
 * runs the FieldValidator checks and writes the values into the same model object. The constructor
 * creates the model, setModelData may replace it, and buildModelDialog must run before
 * getModelFieldView or getModelData. Validation errors go to an alert dialog or to an inline red
 * text.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoria.erp.annotations.FieldValidator;
import com.obnoria.erp.annotations.UIHint;
import com.obnoria.erp.dialogs.SimpleTextDialog;
import com.obnoria.erp.validators.Validated;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ModelDialogBuilder<TDialogModel> {

    private static final Logger logger = LoggerFactory.getLogger(ModelDialogBuilder.class);

    /**
     * Orders fields by hintId; fields without UIHint are placed after those that have one.
     */
    private final Comparator<Field> hintFieldComparator = (lhs, rhs) -> {
        UIHint lAnnotation = lhs.getAnnotation(UIHint.class);
        UIHint rAnnotation = rhs.getAnnotation(UIHint.class);
        if (lAnnotation != null && rAnnotation != null) {
            return Integer.compare(lAnnotation.hintId(), rAnnotation.hintId());
        } else if (lAnnotation == null && rAnnotation == null) {
            return 0;
        } else {
            // A field with a hint sorts before one without; for example, hintIds 3 and 1 plus an
            // unannotated field end up ordered 1, 3, unannotated.
            return lAnnotation == null ? 1 : -1;
        }
    };

    private final LinearLayout _rootLayout;
    private final Context _context;
    private final Class<TDialogModel> _modelClass;
    /**
     * Views by field name, filled by buildModelDialog and read by getModelFieldView and
     * getModelData.
     */
    private HashMap<String, DynamicView> views;
    /**
     * The model object the form fills; getModelData returns this same instance, not a copy.
     */
    private TDialogModel buildedObj;
    /**
     * True sends validation errors to an alert dialog; false shows them in errorText inside the
     * form.
     */
    public boolean showErrorInDialog;
    private TextView errorText;
    /**
     * Collects validator messages, one per line, during a single getModelData call.
     */
    StringBuilder errorsStr;

    /**
     * The model class needs an accessible no-argument constructor, because one instance is created
     * here.
     */
    public ModelDialogBuilder(LinearLayout rootLayout, Context context, Class<TDialogModel> modelClass) {
        _rootLayout = rootLayout;
        _context = context;
        _modelClass = modelClass;
        showErrorInDialog = true;

        initializeNewInstanceOfBuiltObj();
    }

    private void initializeNewInstanceOfBuiltObj() {
        try {
            // Failures such as an abstract class or an inaccessible constructor are rethrown
            // unchecked as IllegalStateException.
            buildedObj = _modelClass.newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Null is ignored and the current instance is kept; call this before buildModelDialog so the
     * fields show its values.
     */
    public void setModelData(TDialogModel data) {
        if (data != null) {
            buildedObj = data;
        }
    }

    /**
     * Each call replaces the views map and appends another error label and another set of field
     * views to the root layout.
     */
    public void buildModelDialog() {
        views = new HashMap<String, DynamicView>();

        // The error label is added first so it sits above every field; it stays hidden until
        // getModelData reports errors inline.
        errorText = new TextView(_rootLayout.getContext());
        errorText.setId(-3);
        errorText.setVisibility(View.GONE);
        errorText.setTextColor(Color.RED);
        _rootLayout.addView(errorText);

        // getFields returns only public fields, including inherited ones, so non-public fields
        // never appear in the form.
        Field[] modelFields = _modelClass.getFields();

        // Sorting by hintId sets the on-screen order of the fields.
        Arrays.sort(modelFields, hintFieldComparator);

        for (Field f : modelFields) {
            try {
                UIHint attrUIHint = f.getAnnotation(UIHint.class);
                if (attrUIHint != null) {
                    if (attrUIHint.visible()) {
                        // hintView must name a DynamicView class in this package with a public
                        // no-argument constructor, such as Text_Edit or Check_Box.
                        DynamicView newView =
                                (DynamicView) Class.forName("com.obnoria.erp.dynamicsdata." + attrUIHint.hintView()).newInstance();
                        // setContext creates the widget, so getView returns null before this call.
                        newView.setContext(_context);

                        if (newView.getView() != null) {
                            newView.getView().setVisibility(attrUIHint.visible() ? View.VISIBLE : View.GONE);
                            if (newView.getView() instanceof EditText) {
                                // Password masking replaces the input type the view set in
                                // setContext, such as the numeric type of IntText_Edit.
                                if (attrUIHint.isPassword()) {
                                    ((EditText) newView.getView()).setInputType(InputType.TYPE_CLASS_TEXT |
                                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                }
                            }
                        }

                        // A check box shows its caption as its own text; every other view gets a
                        // full-width label added above it. The caption is a string resource name.
                        if (newView instanceof Check_Box) {
                            ((CheckBox) newView.getView()).setText
                                    (
                                            getStringFromResource(attrUIHint.caption())
                                    );
                        } else {
                            TextView descrLabel = new TextView(_context);
                            descrLabel.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            descrLabel.setText
                                    (
                                            getStringFromResource(attrUIHint.caption())
                                    );
                            _rootLayout.addView(descrLabel);
                        }

                        // Null field values are skipped, so the widget keeps its default, such as
                        // empty text.
                        if (f.get(buildedObj) != null) {
                            newView.setData(f.get(buildedObj));
                        }

                        _rootLayout.addView(newView.getView());

                        // The field name is the key that getModelFieldView and getModelData use.
                        views.put(f.getName(), newView);

                    }
                }
            } catch (Exception ex) {
                // A reflection or setup failure on any field stops the build with an
                // IllegalStateException, and the views added before it stay in the layout.
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Returns null for unknown fields and for fields hidden by their UIHint, since those never get
     * a view.
     */
    public View getModelFieldView(String fieldName) {
        if (views.get(fieldName) != null) {
            return views.get(fieldName).getView();
        } else {
            return null;
        }
    }

    /**
     * Needs buildModelDialog first, because it uses errorText and views. Fields that pass
     * validation are written even when another fails, so a null result can leave the model partly
     * updated.
     */
    public TDialogModel getModelData() {
        errorsStr = new StringBuilder();
        errorText.setText("");

        Field[] modelFields = _modelClass.getFields();

        boolean _result = true;

        for (Field f : modelFields) {
            UIHint attrUIHint = f.getAnnotation(UIHint.class);
            if (attrUIHint != null) {
                // isDataView excludes display-only fields, and hidden fields have no view, so both
                // are skipped.
                if (attrUIHint.isDataView() && attrUIHint.visible()) {
                    try {
                        // Validation sees the raw getData text, but the stored value comes from
                        // getValue, which a subclass may convert, for example to an Integer in
                        // IntText_Edit.
                        if (Validatefield(views.get(f.getName()).getData(), f)) {
                            f.set(buildedObj, views.get(f.getName()).getValue());
                        } else {
                            // The loop continues after a failure so every field's messages are
                            // collected in one pass.
                            _result = false;
                        }
                    } catch (NullPointerException | IllegalAccessException ex) {
                        // A missing view or an inaccessible field aborts the whole read with null,
                        // before any error message is shown.
                        logger.error("ModelDialogErrorWhenSetDataFromDialogToGenericObj", ex);
                        return null;
                    }
                }
            }
        }

        if (!_result) {
            if (showErrorInDialog) {
                SimpleTextDialog.ShowAlertText(_context, errorsStr.toString(), null);
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setFocusable(true);
                errorText.setText(errorsStr.toString());
            }
            return null;
        } else {
            return buildedObj;
        }
    }

    /**
     * Runs each FieldValidator annotation on the field, appends every failing message to
     * errorsStr, and returns false if any check failed.
     */
    private boolean Validatefield(Object data, Field f) {
        boolean _result = true;
        Annotation[] validatorAnnotations = f.getAnnotations();
        for (Annotation annotation : validatorAnnotations) {
            if (annotation instanceof FieldValidator) {
                FieldValidator attrFieldValidator = (FieldValidator) annotation;
                if (attrFieldValidator != null) {
                    // An empty validator name means no check for this annotation.
                    if (attrFieldValidator.fieldValidator().length() > 0) {
                        try {
                            // The validator class is looked up by its simple name in the
                            // validators package and must implement Validated.
                            Validated validator = (Validated) Class.forName("com.obnoria.erp.validators." + attrFieldValidator.fieldValidator()).newInstance();
                            validator.setValidationObject(data);
                            validator.setValidationParam(attrFieldValidator.validatorParam());
                            // errorMessage is a string resource name; an unknown name is shown as
                            // the name itself.
                            validator.setErrorMessage(getStringFromResource(attrFieldValidator.errorMessage()));
                            validator.validate();
                            if (!validator.isValid()) {
                                errorsStr.append(validator.getErrorMessage()).append("\n");
                                _result = false;
                            }
                        } catch (Exception ex) {
                            // Lookup and validation errors are rethrown with the field name and
                            // value attached, which identifies the field that failed.
                            throw new IllegalStateException("Field:" + f.getName() + ", value:" + data + ", error: " + ex.getMessage(), ex);
                        }

                    }
                }
            }
        }
        return _result;
    }

    /**
     * Resolves a string resource by its name at runtime, for example a caption key.
     */
    private String getStringFromResource(String txtConst) {
        Resources res = _context.getResources();
        int resId = res.getIdentifier(txtConst, "string", _context.getPackageName());
        // getIdentifier returns 0 when no string has that name, and the key itself is then
        // returned so some text still shows.
        if (resId == 0) {
            logger.error("Resource string {} isn't found in resources", txtConst);
            return txtConst;
        } else {
            return _context.getString(resId);
        }
    }

}
