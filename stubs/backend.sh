# Shared body of the stand-in backends stubs/fcmcli and stubs/tsmcli (sourced with BE=FCM or TSM).
# A stand-in only: no VM host or storage is touched; uuids, disks and datastores are made up, VM
# names come from the object list. Argv: -f <function> plus options (unknown and repeated ones are
# accepted, the last wins); -I <file> is the object list ("datacenter:DC1", "vmname:vm1",
# "vminstanceuuid:u", "backupid:b" lines). Output: "#TAG value" lines and messages "FMMnnnnX text",
# ending with "FMM0024I Return code is: <rc>"; exit 0 ok, 1 warning, 2 error. Functions: version,
# backup, mount, unmount, delete, inquire_detail, inquire_config (f_<name> below).
# State: <stub>.state beside it, one line per backup, tab separated: id, backup type (-t), date,
# MOUNTABLE|MOUNTED, esx host, then one "datacenter/vmname" per VM.
ST=$0.state D=$(dirname "$0") A=("$@") VMS=() NM=() UU=() IDS=() R=()
declare -A O
for ((i = 0; i < $#; i++)); do
	[[ ${A[i]} == -* ]] || continue
	k=${A[i]#-} k=${k#-}
	if ((i + 1 < $#)) && [[ ${A[i + 1]} != -* ]]; then O[$k]=${A[++i]}; else O[$k]=1; fi
done
dc=${O[d]:-DC}
if [[ ${O[I]} && -r ${O[I]} ]]; then
	while IFS= read -r l || [[ $l ]]; do
		l=${l%$'\r'} l=${l#"${l%%[! ]*}"}
		[[ $l =~ sourcedatacenter:([^ ]+) ]] && d=${BASH_REMATCH[1]} || d=$dc
		v=${l#*:} v=${v%% [a-z]*:*} v=${v%"${v##*[! ]}"}
		[[ $v ]] && case $l in
		datacenter:*) dc=$v ;;
		vmname:*) VMS+=("$d/$v") NM+=("$v") ;;
		vminstanceuuid:* | vminstanceid:*) UU+=("$v") ;;
		backupid:*) IDS+=("$v") ;;
		esac
	done <"${O[I]}"
fi
[[ -f $ST ]] && mapfile -t R <"$ST"

uuid() { local h; h=$(printf %s "$*" | md5sum); echo "${h:0:8}-${h:8:4}-${h:12:4}-${h:16:4}-${h:20:12}"; }
end() { echo "FMM0024I Return code is: $1"; exit "$1"; }
fail() { echo "$1"; end 2; }
save() { for r in "${R[@]}"; do [[ $r ]] && echo "$r"; done >"$ST"; }
put() { R[n]=$(IFS=$'\t'; echo "${F[*]}"); save; }
# pair P V...: each "#CHILD V" followed by "#PARENT P"
pair() { local p=$1 c; shift; for c; do echo "#CHILD $c"; echo "#PARENT $p"; done; }
# find ID STATE: sets n and fields F of backup ID, or without ID of the last one in STATE*
find() {
	for ((n = ${#R[@]} - 1; n >= 0; n--)); do
		IFS=$'\t' read -ra F <<<"${R[n]}"
		[[ ${F[0]} && (${F[0]} == "$1" || (-z $1 && ${F[3]} == $2*)) ]] && return 0
	done
	return 1
}
# sel NAME UUID: true when the object list names no VM or names this one
sel() { local x; ((${#NM[@]} + ${#UU[@]})) || return 0; for x in "${NM[@]}" "${UU[@]}"; do [[ $x == "$1" || $x == "$2" ]] && return 0; done; return 1; }

f_backup() {
	[[ ${O[I]} ]] || fail "FMM9001E The object list (-I) is missing."
	((${#VMS[@]})) || fail "FMM9002E The object list names no virtual machine."
	local id ms=$(($(date +%s%N) / 1000000)) t=${O[t]:-$BE} esx=${O[H]:-esx1} pd= e d v u s k
	[[ $BE == FCM ]] && id=A0$(printf %X $ms) || id=$ms
	echo "FMM9003I Backup of ${#VMS[@]} virtual machine(s) to $t started."
	echo "#PARAM BACKUP_ID=$id"
	for e in "${VMS[@]}"; do
		d=${e%%/*} v=${e#*/}
		[[ $d == "$pd" ]] || echo "#PARAM DATACENTER=$d"
		pd=$d
		pair "vmuuid:$(uuid vm "$e")" "datacenter:$d" "vminstanceuuid:$(uuid inst "$e")" "vmname:$v" "esxhost:$esx" "vmfolder:/$d/vm" "template:false"
	done
	echo "#PHASE PARTITION"
	for e in "${VMS[@]}"; do
		d=${e%%/*} v=${e#*/} u=vmuuid:$(uuid vm "$e") s=ds:///vmfs/volumes/$(uuid ds "$d")/
		echo "#CHILD datastorename:${d}_datastore"
		echo "#PARENT datastoreurl:$s"
		pair "$u" "datastoreurl:$s"
		for k in 0 1; do
			pair "$u" "diskkey:200$k"
			pair "diskkey:200$k" "disklabel:Hard disk $((k + 1))" "disksize:$((16 >> k)) GB" "parentdiskfile:[${d}_datastore] $v/${v}_$k.vmdk"
		done
	done
	echo "#PHASE PREPARE"
	[[ $BE == TSM ]] && for e in "${VMS[@]}"; do echo "#CHILD backupid:$id"; echo "#PARENT vmname:${e#*/}"; done
	F=("$id" "$t" "$(date +%Y%m%d%H%M%S)" MOUNTABLE "$esx" "${VMS[@]}") n=${#R[@]}
	put
	echo "FMM9004I Backup $id completed."
	end 0
}
f_mount() {
	local c=0 e d v i a h
	find "${O[B]#latest}" "" || fail "FMM9005E Backup ${O[B]:-latest} not found."
	[[ ${F[3]} == MOUNTED ]] && fail "FMM9006E Backup ${F[0]} is already mounted."
	h=${O[H]:-${O[o]:-${F[4]}}}
	echo "#PARAM BACKUP_ID=${F[0]}"
	echo "#PARAM AUXILIARY_ESX_HOST=$h"
	for e in "${F[@]:5}"; do
		d=${e%%/*} v=${e#*/} i=$(uuid inst "$e") a=$(uuid att "${F[0]}/$e")
		sel "$v" "$i" || continue
		((++c))
		echo "#PARAM OBJECT=vminstanceuuid:$i::vminstanceuuid:$a diskkey:2000"
		pair "vmuuid:$(uuid vm "$e")" "vminstanceuuid:$a" "attachedvmname:${v}_${F[0]}" "vmsnapshotname:snap_${F[0]}" "sourceesxhost:${F[4]}" "sourcedatacenter:$d"
		echo "FMM0401I Virtual machine $v attached as ${v}_${F[0]} on host $h."
	done
	((c)) || fail "FMM9007E No virtual machine of the object list is in backup ${F[0]}."
	F[3]=MOUNTED
	put
	end 0
}
f_unmount() {
	find "${O[B]#latest}" MOUNTED || fail "FMM9008E Backup ${O[B]:-latest} not found or not mounted."
	echo "#PARAM BACKUP_ID=${F[0]}"
	[[ ${F[3]} == MOUNTED ]] || { echo "FMM9009W Backup ${F[0]} is not mounted."; end 1; }
	F[3]=MOUNTABLE
	put
	echo "FMM9010I Backup ${F[0]} unmounted."
	end 0
}
f_delete() {
	local rc=0 b seen=" "
	[[ ${O[B]} ]] && IDS+=("${O[B]}")
	((${#IDS[@]})) || fail "FMM9011E No backup id given (-B or backupid: lines)."
	for b in "${IDS[@]}"; do
		[[ $seen == *" $b "* ]] && continue
		seen+="$b "
		if ! find "$b" ""; then
			echo "FMM9012E Backup $b not found." && rc=2
		elif [[ ${F[3]} == MOUNTED ]]; then
			echo "FMM9013E Backup $b is mounted; unmount it first." && rc=2
		else
			R[n]= && echo "FMM9014I Backup $b deleted."
		fi
	done
	save
	end $rc
}
f_inquire_detail() {
	local L=("${R[@]}") r b
	if [[ ${O[B]} ]]; then find "${O[B]}" "" || fail "FMM9005E Backup ${O[B]} not found."; L=("${R[n]}"); fi
	for r in "${L[@]}"; do
		IFS=$'\t' read -ra F <<<"$r"
		[[ ${F[0]} ]] || continue
		b=$(((${#F[@]} - 5) * 25769803776))
		printf '#PARAM %s\n' "BACKUP_ID=${F[0]}" STATUS=SUCCESSFUL TARGET_SET=1 "USABILITY_STATES=${F[3]}" \
			"BYTES_TRANSFERED=$b" "BYTES_TOTAL=$b" BYTES_TO_BE_PROCESSED=0
	done
	end 0
}
f_inquire_config() {
	local N=() M=() DCS= k v s p=$D/../scripts/vmcliprofile m=${TSMCLI_DATAMOVER:-dm1}
	# datacenter nodes: those of the profile's VE_DATACENTER_NAME DC::NODE lines, then the other
	# datacenters of both stubs' backups
	[[ -f $p ]] && while read -r k v; do [[ $k == VE_DATACENTER_NAME && $v ]] && N+=("${v##*::}") DCS+=" ${v%%::*} "; done <"$p"
	for s in "$D"/*.state; do [[ -f $s ]] && mapfile -t -O ${#M[@]} M <"$s"; done
	for k in "${M[@]}"; do
		IFS=$'\t' read -ra F <<<"$k"
		for v in "${F[@]:5}"; do [[ " ${N[*]} $DCS " == *" ${v%%/*} "* ]] || N+=("${v%%/*}"); done
	done
	printf '#PARAM %s\n' "TSM_SERVER_NAME=${O[s]}" "TSM_SERVER_PORT=${O[p]}" "TSMCLI_NODE_NAME=${O[n]}" "VCENTER_NODE_NAME=${O[v]}"
	for k in "${N[@]}"; do
		echo "#CHILD datacenternode:$k"
		echo "#PARENT vcenternode:${O[v]}"
		pair "peernode:$m" "targetnode:$k" hladdress:localhost "lladdress:${O[p]:-1500}"
	done
	end 0
}

case ${O[f]} in
version) echo "#PARAM VERSION=$VER" ;;
backup | mount | unmount | delete | inquire_detail | inquire_config) "f_${O[f]}" ;;
*) fail "FMM9016E Function '${O[f]}' is not supported by this stand-in." ;;
esac
