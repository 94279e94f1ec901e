package app.connection;

public final class DeviceLimitException extends IllegalStateException {
    public final String detail;

    /**
     * detail keeps the raw reason; the message wording depends on whether the reason mentions a limit.
     */
    public DeviceLimitException(String reason) {
        super(kotlin.text.StringsKt.contains(reason, "лимит", true) ? reason.concat(". Отвяжите лишнее устройство в «Аккаунт и подписка» или в личном кабинете account.example, затем обновите подписку.") : "Панель не выдала серверы: ".concat(reason));
        this.detail = reason;
    }
}
