package app.windowlayout;

import app.channel.WindowCallback;

public final class RegisterCallbackAction extends g1.i_2 implements f1.a_2 {
    public final x.b_2 repository;
    public final WindowCallback callback;

    public RegisterCallbackAction(x.b_2 windowInfoRepository, WindowCallback windowCallback) {
        super(0);
        this.repository = windowInfoRepository;
        this.callback = windowCallback;
    }

    @Override // f1.a_2
    public final Object a() {
        ((y.a_2) this.repository.c).b(this.callback);
        return w0.h_2.a;
    }
}
