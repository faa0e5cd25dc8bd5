/*
 * Callback signalled with no arguments once resources become available.
 */
package taldato.dianbao.state;

// 图片等资源可用时调用回调函数
public interface NotifyResourceReadyCallback {
    public void NotifyResourceReady();
}
