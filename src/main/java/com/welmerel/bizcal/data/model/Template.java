package com.welmerel.bizcal.data.model;

/**
 * A template for a new event or task: its name, the calendar (or, for task templates, the task
 * list) it goes into and an optional colour of its own. Stored as Gson JSON by TemplatesManager.
 */
public class Template {

    private String mTemplateId;
    private String mTemplateName;
    private boolean mEventTemplate;
    private String mCalendar;
    private Integer mCustomColor;

    public Template() {
    }

    public Template(String templateId, String templateName, boolean eventTemplate, String calendar, Integer customColor) {
        mTemplateId = templateId;
        mTemplateName = templateName;
        mEventTemplate = eventTemplate;
        mCalendar = calendar;
        mCustomColor = customColor;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public String getTemplateName() {
        return mTemplateName;
    }

    public void setTemplateName(String templateName) {
        mTemplateName = templateName;
    }

    public boolean isEventTemplate() {
        return mEventTemplate;
    }

    public String getCalendar() {
        return mCalendar;
    }

    public Integer getCustomColor() {
        return mCustomColor;
    }
}
