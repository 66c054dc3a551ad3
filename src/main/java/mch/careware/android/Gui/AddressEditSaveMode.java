/*
 * Selects whether the address edit control's Validate accepts all-empty fields.
 */
package mch.careware.android.Gui;

public enum AddressEditSaveMode {
    AllFieldsRequired,
    EmptyFielsReturnsNull
}
