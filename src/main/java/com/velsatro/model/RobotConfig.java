/*
 * Write-only robot settings: id, name, prompt, an int temperature, a portrait id and a
 * force_submit flag. Each field has a plain setter that returns nothing, so calls cannot be
 * chained.
 */
package com.velsatro.model;

public class RobotConfig {
    private int id;

    private String name;

    private String prompt;

    private int temperature;

    private String portrait_id;

    private boolean force_submit;

    public void setForceSubmit(boolean force_submit) {
        this.force_submit = force_submit;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitId(String portrait_id) {
        this.portrait_id = portrait_id;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }
}
