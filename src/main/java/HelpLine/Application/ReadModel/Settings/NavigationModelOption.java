/*
 * Chooses whether navigation targets address text or latitude and longitude coordinates.
 */
package HelpLine.Application.ReadModel.Settings;

public enum NavigationModelOption {
    Address,
    Coordinates;
}
