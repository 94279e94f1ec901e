/*
 * Deferred action that, when invoked, passes the stored WindowCallback to b on the y.a_2 held in
 * the repository's c field.
 */
package app.windowlayout;

import app.channel.WindowCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RegisterCallbackAction extends Lambda implements Function0 {
    public final x.b_2 repository;
    public final WindowCallback callback;

    public RegisterCallbackAction(x.b_2 windowInfoRepository, WindowCallback windowCallback) {
        super(0);
        this.repository = windowInfoRepository;
        this.callback = windowCallback;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ((y.a_2) this.repository.c).b(this.callback);
        // Unit is returned because Function0 must yield a value; only the side effect matters.
        return Unit.INSTANCE;
    }
}
