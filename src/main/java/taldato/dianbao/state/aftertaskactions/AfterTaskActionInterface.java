/*
 * Contract for handling a server reply string after a task and returning its outcome in a bundle.
 */
package taldato.dianbao.state.aftertaskactions;

import android.os.Bundle;

public interface AfterTaskActionInterface {
    public Bundle performAction(String jsonResult);
}
