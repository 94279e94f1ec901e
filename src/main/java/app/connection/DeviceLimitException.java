package app.connection;

public final class DeviceLimitException extends IllegalStateException {
    public final String detail;

    /**
     * detail keeps the raw reason; the message wording depends on the k1.k_2.N check.
     */
    public DeviceLimitException(String reason) {
        super(k1.k_2.N(reason, "лимит", true) ? reason.concat(". Отвяжите лишнее устройство в «Аккаунт и подписка» или в личном кабинете account.example, затем обновите подписку.") : "Панель не выдала серверы: ".concat(reason));
        this.detail = reason;
    }
}
