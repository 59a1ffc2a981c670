// Stand-in for SAL's TransactionTemplate: each callback runs in an ActiveObjects transaction.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class HostTransactions implements TransactionTemplate {

    private final ActiveObjects activeObjects;

    public HostTransactions(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public <T> T execute(TransactionCallback<T> callback) {
        return activeObjects.executeInTransaction(callback);
    }
}
