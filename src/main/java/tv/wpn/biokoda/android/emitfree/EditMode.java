/*
 * Enumerates two editing modes: one for a PIN and one for a server.
 */
package tv.wpn.biokoda.android.emitfree;

enum EditMode {
    EDIT_PIN,
    EDIT_SERVER
}
