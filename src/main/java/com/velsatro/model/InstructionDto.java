/*
 * Read-only instruction record whose fields are exposed through short getters and converted into
 * the local UserDirective and Directive models. toUserDirective copies the scalar fields and marks
 * the result as synced. It then turns each DirectiveWeight into a Directive that links back to the
 * parent by key.
 */
package com.velsatro.model;

import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;

import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class InstructionDto {
    private long instruction_create_time;
    private String instruction_key;
    private long instruction_modify_time;
    private String instruction_service_id;
    private String instruction_service_name;
    private int instruction_service_type;
    /**
     * Has no getter and is not copied by toUserDirective.
     */
    private String instruction_user_uid;
    private List<DirectiveWeight> names;

    public long getCreateTime() {
        return instruction_create_time;
    }

    public String getKey() {
        return instruction_key;
    }

    public long getModifyTime() {
        return instruction_modify_time;
    }

    public String getServiceId() {
        return instruction_service_id;
    }

    public String getServiceName() {
        return instruction_service_name;
    }

    public int getServiceType() {
        return instruction_service_type;
    }

    public List<DirectiveWeight> getNames() {
        return names;
    }

    public static UserDirective toUserDirective(InstructionDto instruction) {
        UserDirective userDirective = new UserDirective();
        userDirective.key = instruction.getKey();
        userDirective.service_type = instruction.getServiceType();
        userDirective.service_name = instruction.getServiceName();
        userDirective.service_id = instruction.getServiceId();
        userDirective.update_time = instruction.getModifyTime();
        userDirective.create_time = instruction.getCreateTime();
        userDirective.is_sync = true;
        // The key must be set above before this line runs, because toDirective reads
        // userDirective.key while the stream is collected. A null names list becomes an empty
        // list, and two names give two Directives in order, each carrying the key.
        userDirective.setDirectiveList(instruction.getNames() == null ? ListUtils.emptyList() : instruction.getNames().stream()
                .map(dw -> toDirective(userDirective, dw)).collect(Collectors.toList()));
        return userDirective;
    }

    /**
     * Copies the name and weight from one DirectiveWeight and links the Directive to its parent
     * through the parent's key; no other parent field is read.
     */
    public static Directive toDirective(UserDirective userDirective, DirectiveWeight directiveWeight) {
        Directive directive = new Directive();
        directive.directive = directiveWeight.getName();
        directive.user_directive_key = userDirective.key;
        directive.weight = directiveWeight.getWeight();
        return directive;
    }
}
