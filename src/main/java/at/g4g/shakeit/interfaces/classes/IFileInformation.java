/*
 * File metadata type that adds no members to IFileBaseInformation.
 */
package at.g4g.shakeit.interfaces.classes;

public interface IFileInformation extends IFileBaseInformation {
    // marker interface
}
