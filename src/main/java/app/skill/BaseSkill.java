/*
 * Empty abstract subtype of AtomicService that adds no members of its own.
 */
package app.skill;

public abstract class BaseSkill extends AtomicService {
}
