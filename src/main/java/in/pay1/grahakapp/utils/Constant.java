/*
 * Holds the shared base service address as a reassignable static string.
 */
package in.pay1.grahakapp.utils;

public class Constant {
public static String BASE_URL ="https://service.example";
}
