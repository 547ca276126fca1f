package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stored templates: a Gson JSON array in the app's "templates" preferences.
 */
public class TemplatesManager {

    private final SharedPreferences mPreferences;

    public TemplatesManager(Context context) {
        mPreferences = context.getSharedPreferences("templates", Context.MODE_PRIVATE);
    }

    /**
     * All templates, event templates first, each kind sorted by name (the lists group them under
     * one header per kind).
     */
    public List<Template> getTemplates() {
        Template[] stored = Util.getGson().fromJson(mPreferences.getString("templates", null), Template[].class);
        List<Template> templates = stored == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored));
        templates.sort((a, b) -> a.isEventTemplate() != b.isEventTemplate() ? (a.isEventTemplate() ? -1 : 1)
                : String.CASE_INSENSITIVE_ORDER.compare(a.getTemplateName(), b.getTemplateName()));
        return templates;
    }

    /**
     * Adds the template, or replaces the stored one with the same id.
     */
    public void saveTemplate(Template template) {
        List<Template> templates = getTemplates();
        templates.removeIf(stored -> stored.getTemplateId().equals(template.getTemplateId()));
        templates.add(template);
        store(templates);
    }

    /**
     * Removes the stored template with the template's id.
     */
    public void deleteTemplate(Template template) {
        List<Template> templates = getTemplates();
        templates.removeIf(stored -> stored.getTemplateId().equals(template.getTemplateId()));
        store(templates);
    }

    private void store(List<Template> templates) {
        mPreferences.edit().putString("templates", Util.getGson().toJson(templates.toArray(new Template[0]))).apply();
    }
}
