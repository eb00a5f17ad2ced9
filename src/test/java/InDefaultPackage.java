/**
 * A class in the default package, which the processors' class pool refuses.
 */
public class InDefaultPackage {
}
