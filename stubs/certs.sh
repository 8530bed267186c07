#!/bin/bash
# Makes, once, the test certificates that stand in for the ones the MCC meets on Windows, into
# stubs/work/ (git-ignored):
#   ca.pem, ca.key        test CA "Peldedex Teste CA" (issues the client and the SEFAZ certificates)
#   sefaz.p12             SEFAZ stand-in server key + certificate (alias sefaz, password peldedex)
#   windows-my.p12        the Windows certificate store "Windows-MY" stand-in (password peldedex):
#                         A1 certificates with ICP-Brasil otherNames 2.16.76.1.3.3 (CNPJ) and
#                         2.16.76.1.3.2 (responsible person), one expired, one A3
#   windows-my.properties the store's record per serial, read by the ModuloSeguranca.exe stand-in
#   softhsm2.conf, tokens/ SoftHSM2 token "PELDEDEX A3" (user PIN 123456), standing in for the A3
#                         smart card: it holds the A3 key and certificate
# and links SoftHSM2's library at /usr/lib/libaetpkss.so, the first Linux driver path of
# SmartCardLibs (standing in for the card's PKCS#11 driver).
# Does not remake anything once stubs/work/ca.pem exists.
set -euo pipefail
shopt -s inherit_errexit
STUBS="$(cd "$(dirname "$0")" && pwd)"
WORK="$STUBS/work"
PASS=peldedex
PIN=123456
SOPIN=12345678
TOKEN_LABEL="PELDEDEX A3"
SOFTHSM_LIB=/usr/lib/softhsm/libsofthsm2.so
DRIVER_LINK=/usr/lib/libaetpkss.so

# Debian packages this script needs
need=()
command -v openssl >/dev/null || need+=(openssl)
command -v softhsm2-util >/dev/null && [ -e "$SOFTHSM_LIB" ] || need+=(softhsm2)
if [ "${#need[@]}" -gt 0 ]; then
    echo "certs.sh: installing ${need[*]}"
    apt-get update -q >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}" >/dev/null
fi

# the A3 driver path the MCC tries first on Linux
if [ ! -e "$DRIVER_LINK" ] || [ -L "$DRIVER_LINK" ]; then
    ln -sfn "$SOFTHSM_LIB" "$DRIVER_LINK"
fi

if [ -f "$WORK/ca.pem" ]; then
    echo "certs.sh: $WORK/ca.pem exists, nothing to do"
    exit 0
fi

mkdir -p "$WORK"
rm -rf "$WORK/tokens" "$WORK/softhsm2.conf" "$WORK/windows-my.p12" "$WORK/windows-my.properties" \
       "$WORK/sefaz.p12" "$WORK/ca.key"
TMP="$(mktemp -d)"
trap 'rm -rf "$TMP"' EXIT

# --- test CA, and an "openssl ca" setup to issue with any validity dates ---
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout "$TMP/ca.key" -out "$TMP/ca.pem" \
    -subj "/C=BR/O=Peldedex Teste/CN=Peldedex Teste CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
mkdir -p "$TMP/newcerts"
: > "$TMP/index.txt"
cat > "$TMP/ca.cnf" <<CNF
[ ca ]
default_ca = testca
[ testca ]
database = $TMP/index.txt
new_certs_dir = $TMP/newcerts
serial = $TMP/serial
certificate = $TMP/ca.pem
private_key = $TMP/ca.key
default_md = sha256
policy = any
unique_subject = no
copy_extensions = none
[ any ]
countryName = optional
organizationName = optional
organizationalUnitName = optional
commonName = supplied
CNF

# issue NAME SUBJECT EXTFILE STARTDATE ENDDATE: key $TMP/NAME.key, certificate $TMP/NAME.pem;
# prints the certificate's serial in decimal (as X509Certificate.getSerialNumber().toString())
issue() {
    local name="$1" subj="$2" ext="$3" start="$4" end="$5"
    openssl rand -hex 7 > "$TMP/serial"   # positive serial that fits in 63 bits
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$TMP/$name.key" 2>/dev/null
    openssl req -new -key "$TMP/$name.key" -subj "$subj" -out "$TMP/$name.csr"
    openssl ca -batch -notext -config "$TMP/ca.cnf" -extfile "$ext" -extensions ext \
        -startdate "$start" -enddate "$end" -in "$TMP/$name.csr" -out "$TMP/$name.pem" 2>/dev/null
    local hex
    hex="$(openssl x509 -in "$TMP/$name.pem" -noout -serial | cut -d= -f2)"
    echo $((16#$hex))
}

when() { date -u -d "$1" +%Y%m%d%H%M%SZ; }

# --- SEFAZ stand-in server certificate ---
cat > "$TMP/sefaz.ext" <<EXT
[ ext ]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = serverAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
subjectAltName = DNS:localhost,IP:127.0.0.1
EXT
issue sefaz "/C=BR/O=Peldedex Teste/CN=localhost" "$TMP/sefaz.ext" "$(when '-1 day')" "$(when '+3650 days')" >/dev/null
openssl pkcs12 -export -name sefaz -inkey "$TMP/sefaz.key" -in "$TMP/sefaz.pem" -certfile "$TMP/ca.pem" \
    -passout "pass:$PASS" -out "$WORK/sefaz.p12"

# --- the Windows store: company certificates ---
# CN (alias = CN in lower case) | CNPJ | responsible | A1/A3 | validity start | validity end
COMPANIES="EMPRESA UM LTDA|11222333000181|JOAO DA SILVA|A1|-1 day|+730 days
EMPRESA DOIS SA|44555666000199|MARIA DE SOUZA|A1|-1 day|+730 days
EMPRESA UM FILIAL|11222333000262|JOAO DA SILVA|A1|-1 day|+365 days
EMPRESA EXPIRADA|55666777000188|PEDRO LIMA|A1|-730 days|-365 days
EMPRESA A3|77888999000110|ANA COSTA|A3|-1 day|+1095 days"

{
    echo "# Stand-in for the Windows certificate store's record of each certificate (CSP name, hardware"
    echo "# device, protected), by decimal serial; answered by the ModuloSeguranca.exe stand-in."
} > "$WORK/windows-my.properties"

cat > "$TMP/pkcs11.cfg" <<CFG
name = PeldedexA3
library = $SOFTHSM_LIB
slotListIndex = 0
CFG
cat > "$WORK/softhsm2.conf" <<CONF
# SoftHSM2 configuration: its token stands in for the A3 smart card.
directories.tokendir = $WORK/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
CONF
mkdir -p "$WORK/tokens"
export SOFTHSM2_CONF="$WORK/softhsm2.conf"
softhsm2-util --init-token --free --label "$TOKEN_LABEL" --pin "$PIN" --so-pin "$SOPIN" >/dev/null

i=0
while IFS='|' read -r cn cnpj resp kind start end; do
    i=$((i + 1))
    alias="$(echo "$cn:$cnpj" | tr '[:upper:]' '[:lower:]')"
    cat > "$TMP/c$i.ext" <<EXT
[ ext ]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment
extendedKeyUsage = clientAuth,emailProtection
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
subjectAltName = @san
[ san ]
otherName.1 = 2.16.76.1.3.3;FORMAT:ASCII,OCTETSTRING:$cnpj
otherName.2 = 2.16.76.1.3.2;FORMAT:ASCII,OCTETSTRING:$resp
EXT
    serial="$(issue "c$i" "/C=BR/O=ICP-Brasil/OU=Peldedex Teste/OU=Certificado PJ $kind/CN=$cn:$cnpj" \
        "$TMP/c$i.ext" "$(when "$start")" "$(when "$end")")"
    openssl pkcs12 -export -name "$alias" -inkey "$TMP/c$i.key" -in "$TMP/c$i.pem" -certfile "$TMP/ca.pem" \
        -passout "pass:$PASS" -out "$TMP/c$i.p12"
    keytool -importkeystore -noprompt -srcstoretype PKCS12 -srckeystore "$TMP/c$i.p12" -srcstorepass "$PASS" \
        -srcalias "$alias" -deststoretype PKCS12 -destkeystore "$WORK/windows-my.p12" -deststorepass "$PASS" \
        -destalias "$alias" >"$TMP/keytool.log" 2>&1 || { cat "$TMP/keytool.log" >&2; exit 1; }
    if [ "$kind" = A3 ]; then
        # the same key and certificate on the token, under the same alias (CKA_LABEL)
        keytool -importkeystore -noprompt -srcstoretype PKCS12 -srckeystore "$TMP/c$i.p12" -srcstorepass "$PASS" \
            -srcalias "$alias" -deststoretype PKCS11 -destkeystore NONE -deststorepass "$PIN" -destalias "$alias" \
            -addprovider SunPKCS11 -providerarg "$TMP/pkcs11.cfg" >"$TMP/keytool.log" 2>&1 \
            || { cat "$TMP/keytool.log" >&2; exit 1; }
        {
            echo "$serial.ProviderName=Microsoft Base Smart Card Crypto Provider"
            echo "$serial.HardwareDevice=true"
            echo "$serial.Protected=true"
        } >> "$WORK/windows-my.properties"
    else
        {
            echo "$serial.ProviderName=Microsoft Enhanced RSA and AES Cryptographic Provider"
            echo "$serial.HardwareDevice=false"
            echo "$serial.Protected=false"
        } >> "$WORK/windows-my.properties"
    fi
    echo "certs.sh: $kind $alias serial $serial"
done <<< "$COMPANIES"

mv "$TMP/ca.key" "$WORK/ca.key"
mv "$TMP/ca.pem" "$WORK/ca.pem"   # last: its presence means the whole set is made
echo "certs.sh: made in $WORK"
