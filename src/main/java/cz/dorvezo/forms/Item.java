package cz.dorvezo.forms;

/**
 * An item of a form, which conditions bind to.
 */
public interface Item {
}
