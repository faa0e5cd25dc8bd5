package taldato.dianbao.taldato.chatroom.im.session;

/**
 * What a session screen offers the room it is shown in (the live room passes none).
 */
public interface ModuleProxy {
}
