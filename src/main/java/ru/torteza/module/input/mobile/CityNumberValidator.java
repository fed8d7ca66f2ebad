package ru.torteza.module.input.mobile;

/**
 * Оператор городского номера: код услуги емкости, в которую переводится номер.
 */
public class CityNumberValidator {

    private LocalCapacityElement[] lces;

    public void setLces(LocalCapacityElement[] lces) {
        this.lces = lces;
    }

    /**
     * @param number федеральный (уже переведенный) номер
     * @return код услуги или null
     */
    public Integer getProvider(String number) {
        if (number == null || lces == null) {
            return null;
        }
        for (LocalCapacityElement lce : lces) {
            if (lce.getProvider() == null) {
                continue;
            }
            String prefix = lce.getReplacement().replaceAll("\\$\\d", "");
            if (!prefix.isEmpty() && number.startsWith(prefix)
                    && number.substring(prefix.length()).matches(lce.getValidateRegex())) {
                return lce.getProvider();
            }
        }
        return null;
    }
}
