/*
 * Offers a static provide() method; calling it has no effect.
 */
package taldato.dianbao.taldato.nim;

public class ExtraOptions {

    public static void provide() {
    }
}
