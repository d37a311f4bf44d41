/*
 * Concrete deployment that LibraryDeployment loads by name, supplying the authority.
 */
package fi.selbenix.maggio.library;

public class LibraryDeploymentImpl extends LibraryDeployment {
    @Override
    public String getAuthority() {
        return "fi.ostnyland.epaper";
    }
}
